// Stand-in for the PriraLin capture library (not served by any registry): a device source that is opened and closed.
package com.priralin.media.source

abstract class Source {
    var isOpen = false
        private set
    open fun open() { isOpen = true }
    open fun close() { isOpen = false }
}
