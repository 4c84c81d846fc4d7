/*
 * Private value holding one color for each of the proxy, direct and block routes.
 */
package com.nx.most.ui

import androidx.compose.ui.graphics.Color

private data class RouteColors(val proxy: Color, val direct: Color, val block: Color)
