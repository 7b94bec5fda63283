/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.evrinex.search.precrawler.handlers;

class CommandPreCrawl$1
{
}
