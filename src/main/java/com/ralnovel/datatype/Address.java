package com.ralnovel.datatype;

/**
 * A student's address, held by Demographics.
 */
public class Address {
}
