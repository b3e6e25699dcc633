/*
 * Maps a network element of a reply to a serializable bean whose four optional fields can also be
 * set in code.
 */
package com.calravel.rbm.data;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * "network" xml node: the network a program belongs to.
 */
@Root(name = "network", strict = false)
public class Network implements Serializable {

    /**
     * A fixed id keeps serialized instances readable after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Each element is optional, so a missing one leaves its field null, and unknown child elements
     * are ignored because the root is not strict.
     */
    @Element(name = "id", required = false)
    private Integer id;
    @Element(name = "logo-url", required = false)
    private String logoUrl;
    @Element(name = "name", required = false)
    private String name;
    @Element(name = "url", required = false)
    private String url;

    public Integer getId() {
        return id;
    }

    /**
     * Setters let code fill a network outside XML parsing.
     */
    public void setId(Integer id) {
        this.id = id;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
