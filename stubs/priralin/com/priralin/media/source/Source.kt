// Stand-in for the PriraLin capture library (not served by any registry): a device source that is opened and closed.
package com.priralin.media.source

abstract class Source {
    open fun open() {}
    open fun close() {}
}
