/*
 * Stand-in for the maker's deproxy Header, which is not fetched: one name/value pair, with only
 * what this library calls.
 */
package org.rackspace.deproxy

class Header {
    String name
    String value

    String toString() {
        return "${name}: ${value}"
    }
}
