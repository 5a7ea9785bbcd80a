/*
 * Carries two strings that Spring binds from the location.ingest and location.reload keys of
 * location.properties on the classpath, calling the setters when it creates this component.
 */
package com.alnelix.srsagent.entity;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.PropertySource;
import org.springframework.stereotype.Component;

@Component
@PropertySource("classpath:location.properties")
@ConfigurationProperties(prefix = "location")
public class Location {

    private String ingest;

    private String reload;

    public String getIngest() {
        return ingest;
    }

    public void setIngest(String ingest) {
        this.ingest = ingest;
    }

    public String getReload() {
        return reload;
    }

    public void setReload(String reload) {
        this.reload = reload;
    }
}
