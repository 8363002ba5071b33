/*
 * Declares a package-private class with no fields, methods or behavior.
 */
package com.lanvebex.catjwsinfra.catjwsitools.frontend.java.parser;

class JavaParserSupport {
}
