/*
 * Rewrites a JSON configuration string into three runtime variants: tun mode patches every inbound
 * whose protocol is "tun", proxy mode swaps the inbounds for a SOCKS and an HTTP listener, and
 * probe mode installs a single password-protected SOCKS inbound. Each public method parses the
 * input into a mutable top-level map, overwrites some keys, and serializes the result back to a
 * compact string. Top-level keys that are not overwritten are carried over as they were; tun and
 * proxy also add metrics through the shared helper.
 */
package com.nx.most.desktop

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

object DesktopConfig {
    const val TUN_NAME = "T1s"
    private const val TUN_V4 = "172.19.0.1/30"
    private const val TUN_V6 = "fdfe:dcba:9876::1/126"
    const val TUN_DNS = "172.19.0.2"

    /**
     * isLenient lets parseToJsonElement accept input that is not strict JSON.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Throws if the root is not a JSON object; the mutable copy lets callers overwrite top-level
     * keys before wrapping it again.
     */
    private fun parse(config: String): MutableMap<String, JsonElement> =
        json.parseToJsonElement(config).jsonObject.toMutableMap()

    /**
     * Replaces any existing metrics object with one bound to loopback, while stats is set to an
     * empty object only when absent, so an existing stats block survives.
     */
    private fun metrics(root: MutableMap<String, JsonElement>, port: Int) {
        root["metrics"] = buildJsonObject {
            put("tag", "metrics")
            put("listen", "127.0.0.1:$port")
        }
        if (!root.containsKey("stats")) root["stats"] = JsonObject(emptyMap())
    }

    fun tun(
        base: String,
        ipv6: Boolean,
        dnsLeakProtection: Boolean,
        metricsPort: Int,
    ): String {
        val root = parse(base)
        // The cast throws if inbounds is missing or not an array; inbounds other than tun pass
        // through untouched, and tun settings keep every key not overwritten below.
        val inbounds = (root["inbounds"] as JsonArray).map { el ->
            val o = el.jsonObject
            if ((o["protocol"] as? JsonPrimitive)?.content != "tun") return@map o
            val settings = ((o["settings"] as? JsonObject)?.toMutableMap() ?: HashMap()).apply {
                put("name", JsonPrimitive(TUN_NAME))
                put("gateway", buildJsonArray {
                    add(JsonPrimitive(TUN_V4))
                    if (ipv6) add(JsonPrimitive(TUN_V6))
                })
                put("dns", buildJsonArray { add(JsonPrimitive(TUN_DNS)) })
                put("autoSystemRoutingTable", buildJsonArray {
                    add(JsonPrimitive("0.0.0.0/0"))
                    if (ipv6) add(JsonPrimitive("::/0"))
                })
                put("autoOutboundsInterface", JsonPrimitive("auto"))
                // Leak-block rules for the Windows Filtering Platform
                val wfp = buildList {
                    // For example, protection on with ipv6 off gives ["dns", "misconfigtun"],
                    // while protection off with ipv6 on gives an empty list, so the key is not
                    // written and any earlier value stays.
                    if (dnsLeakProtection) add("dns")
                    if (!ipv6) add("misconfigtun")
                }
                if (wfp.isNotEmpty()) {
                    put("autoSystemWfpBlockLeak", buildJsonArray { wfp.forEach { add(JsonPrimitive(it)) } })
                }
            }
            // The pair replaces the old settings entry in the inbound's map.
            JsonObject(o + ("settings" to JsonObject(settings)))
        }
        root["inbounds"] = JsonArray(inbounds)
        metrics(root, metricsPort)
        return JsonObject(root).toString()
    }

    fun proxy(base: String, socksPort: Int, httpPort: Int, metricsPort: Int): String {
        val root = parse(base)
        // first() throws on an empty array; only this inbound serves as the SOCKS template, and
        // all other inbounds are dropped.
        val socks = (root["inbounds"] as JsonArray).first().jsonObject
        // Falls back to level 8 when settings or userLevel is absent; both new inbounds share this
        // value.
        val level = (socks["settings"] as? JsonObject)?.get("userLevel") ?: JsonPrimitive(8)
        val sniffing = socks["sniffing"]
        val socksIn = buildJsonObject {
            // Keeps fields such as tag, listen and sniffing, but rebuilds settings, so any
            // previous auth or accounts are discarded.
            for ((k, v) in socks) if (k != "settings" && k != "port") put(k, v)
            put("port", socksPort)
            put("settings", buildJsonObject {
                put("auth", "noauth")
                put("udp", true)
                put("userLevel", level)
            })
        }
        val httpIn = buildJsonObject {
            put("tag", "http")
            put("protocol", "http")
            put("listen", "127.0.0.1")
            put("port", httpPort)
            put("settings", buildJsonObject { put("userLevel", level) })
            // HTTP copies the SOCKS sniffing block only when one exists.
            if (sniffing != null) put("sniffing", sniffing)
        }
        root["inbounds"] = JsonArray(listOf(socksIn, httpIn))
        metrics(root, metricsPort)
        return JsonObject(root).toString()
    }

    /**
     * Unlike tun and proxy, no metrics section is added, and log and inbounds are fully replaced.
     */
    fun probe(test: String, port: Int, user: String, pass: String): String {
        val root = parse(test)
        root["log"] = buildJsonObject {
            put("loglevel", "info")
            put("access", "none")
        }
        root["inbounds"] = buildJsonArray {
            add(buildJsonObject {
                put("tag", "probe")
                put("protocol", "socks")
                put("listen", "127.0.0.1")
                put("port", port)
                put("settings", buildJsonObject {
                    put("auth", "password")
                    put("accounts", buildJsonArray {
                        add(buildJsonObject {
                            put("user", user)
                            put("pass", pass)
                        })
                    })
                    put("udp", false)
                })
            })
        }
        return JsonObject(root).toString()
    }
}
