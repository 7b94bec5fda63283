/*
 * Declares an empty package-private class with no members.
 */
package com.evrinex.framework.build.push;

class ScriptGeneratorMain$1 {
}
