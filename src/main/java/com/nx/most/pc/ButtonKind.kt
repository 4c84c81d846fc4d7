/*
 * Names four button variants, with no behavior attached to them here.
 */
package com.nx.most.pc

enum class ButtonKind { Primary, Secondary, Ghost, Danger }
