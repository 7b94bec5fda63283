/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.evrinex.script;

class RevitHeartbeat$1
{
}
