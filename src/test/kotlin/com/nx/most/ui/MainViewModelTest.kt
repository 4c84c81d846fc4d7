/*
 * Runs MainViewModel over one Store opened in a temporary data directory. Pasted links wait in
 * pendingImport until they are cancelled or confirmed, a repeated import adds no duplicates, and
 * deleting a favourite also removes it from settings.
 */
package com.nx.most.ui

import com.nx.most.data.Store
import com.nx.most.desktop.DesktopApp
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.BeforeAll

class MainViewModelTest {
    /**
     * One model and store serve every test in the class, so each test sets up or tells apart its
     * own servers: the first clears the list, the second uses its own port.
     */
    companion object {
        lateinit var vm: MainViewModel

        @BeforeAll
        @JvmStatic
        fun start() {
            System.setProperty("most.data.dir", Files.createTempDirectory("most-vm").toString())
            // Как в Main.kt: хранилище открывается до создания модели.
            Store.init(DesktopApp.context)
            vm = MainViewModel(DesktopApp.context)
        }
    }

    private val links = "vless://0f6c3b8e-1f2a-4d5b-9c7d-8e9f0a1b2c3d@127.0.0.1:10443?security=none#One\n" +
        "trojan://secret-pass@127.0.0.1:10444?security=tls&sni=example.com#Two"

    @Test
    fun `pasted links wait for confirmation, then are added once and the first is selected`() {
        Store.updateServers { emptyList() }
        Store.updateSettings { it.copy(selectedId = null) }

        // The request only fills pendingImport; the store stays empty until confirmation.
        vm.requestExternalImport(links)
        assertEquals("Добавить серверы?", assertNotNull(vm.pendingImport.value).title)
        vm.cancelImport()
        assertNull(vm.pendingImport.value)
        assertTrue(Store.servers.value.isEmpty())

        vm.requestExternalImport(links)
        vm.confirmImport()
        assertNull(vm.pendingImport.value)
        val added = Store.servers.value
        // Servers are stored in link order, and the first one becomes the selected server.
        assertEquals(listOf(10443, 10444), added.map { it.port })
        assertEquals(added.first().id, Store.settings.value.selectedId)

        // Те же ссылки ещё раз — без повторов.
        vm.importText(links)
        assertEquals(2, Store.servers.value.size)
    }

    @Test
    fun `deleting a favourite server also drops it from favourites`() {
        vm.importText("vless://0f6c3b8e-1f2a-4d5b-9c7d-8e9f0a1b2c3d@127.0.0.1:10555?security=none#Fav")
        val id = Store.servers.value.first { it.port == 10555 }.id
        // Favourite ids live in settings, apart from the server list, so delete has to clear both.
        vm.toggleFavorite(id)
        assertTrue(id in Store.settings.value.favoriteIds)
        vm.delete(id)
        assertTrue(Store.servers.value.none { it.id == id })
        assertTrue(id !in Store.settings.value.favoriteIds)
    }
}
