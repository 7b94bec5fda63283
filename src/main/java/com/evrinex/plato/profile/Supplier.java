/*
 * Holds a supplier's name, logo and web values, exposed only through getters. Company.fromXML maps
 * the supplier element onto it.
 */
package com.evrinex.plato.profile;

public class Supplier {

    @SuppressWarnings("unused")
    private String name;
    @SuppressWarnings("unused")
    private String logo;
    @SuppressWarnings("unused")
    private String web;

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

    public String getWeb() {
        return web;
    }
}
