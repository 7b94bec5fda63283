/*
 * Declares an empty package-private class with no members.
 */
package com.evrinex.seek.common.transaction;

class TransactionManager$1
{
}
