/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.evrinex.share.security;

class SeekRegister$1 {}
