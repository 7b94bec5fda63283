/*
 * Holds two values of one type; AttributeTarget uses it for name–value and min–max pairs.
 */
package com.evrinex.search.common.informationextract.attributeextract;

public class Pair<E> {

	private E first;
	private E second;

	public Pair(E first, E second) {
		this.second = second;
		this.first = first;
	}

	public String toString() {
		// Both elements must be non-null here.
		return "first " + first.toString() + " second " + second.toString();
	}

	public E getFrist() {
		return first;
	}

	public E getSecond() {
		return second;
	}

	public void setFirst(E value) {
		first = value;
	}

	public void setSecond(E value) {
		second = value;
	}

}
