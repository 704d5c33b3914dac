/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package com.alnolio.icarus.alnolio.Request.Request;

public class SectionVO {

}
