package com.ixvozo.toolkit.tasks;

/**
 * Empty class with no members; nothing in this package refers to it.
 */
class Placeholder {

}
