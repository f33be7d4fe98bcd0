/*
 * Stand-in for the maker's deproxy HeaderCollection, which is not fetched: an ordered list of
 * Header objects built from a Map and added to by name and value, with only what this library
 * calls.
 */
package org.rackspace.deproxy

class HeaderCollection implements Iterable<Header> {
    private List<Header> headers = []

    HeaderCollection(Map map) {
        map.each { name, value -> add(name as String, value as String) }
    }

    void add(String name, String value) {
        headers.add(new Header(name: name, value: value))
    }

    Iterator<Header> iterator() {
        return headers.iterator()
    }

    String toString() {
        return headers.toString()
    }
}
