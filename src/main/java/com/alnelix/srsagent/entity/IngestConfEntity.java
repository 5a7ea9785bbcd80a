/*
 * Renders a complete SRS server configuration as text: fixed RTMP, HTTP server and vhost settings,
 * with the ingest block of every held IngestUnitEntity placed inside the default vhost ahead of
 * its hls section. The unit list is the only state. Callers fill it through the setter, or by
 * adding to the list the getter returns, and then call toString.
 */
package com.alnelix.srsagent.entity;

import java.util.ArrayList;
import java.util.List;

public class IngestConfEntity {

    /**
     * Starts empty, so toString works before any setter call; an empty list yields a vhost with no
     * ingest blocks.
     */
    private List<IngestUnitEntity> ingestUnitEntities = new ArrayList<>();


    public List<IngestUnitEntity> getIngestUnitEntities() {
        return ingestUnitEntities;
    }

    public void setIngestUnitEntities(List<IngestUnitEntity> ingestUnitEntities) {
        // Stores the caller's list itself, so later changes to it show in the next toString;
        // passing null makes toString throw NullPointerException at the unit loop.
        this.ingestUnitEntities = ingestUnitEntities;
    }


    /**
     * Builds the SRS configuration text, with one ingest block per unit inside the default vhost.
     */
    @Override
    public String toString() {

        StringBuffer sb = new StringBuffer();

        sb.append("# use ffmpeg to ingest file/stream/device to SRS").append("\n");
        sb.append("# @see https://github.com/o***s/srs/wiki/v1_CN_SampleIngest").append("\n");
        sb.append("# @see full.conf for detail config.").append("\n\n");
        sb.append("listen              1935;").append("\n");
        sb.append("max_connections     1000;").append("\n");
        sb.append("daemon              off;").append("\n");
        sb.append("srs_log_tank        console;").append("\n");
        sb.append("http_server {").append("\n");
        sb.append("  enabled        on;").append("\n");
        sb.append("  listen         8080;").append("\n");
        sb.append("  dir            ./objs/nginx/html;").append("\n");
        sb.append("}").append("\n");
        sb.append("vhost __defaultVhost__ {").append("\n");
        sb.append("  min_latency     on;").append("\n");
        sb.append("  mr {").append("\n");
        sb.append("    enabled     off;").append("\n");
        sb.append("  }").append("\n");
        sb.append("  mw_latency     100;");

        // Units are written in list order, each prefixed with a space and followed by a newline.
        for (IngestUnitEntity vo : this.getIngestUnitEntities()) {
            sb.append(" ").append(vo.toString()).append("\n");
        }

        sb.append("  hls {").append("\n");
        sb.append("    enabled       on;").append("\n");
        sb.append("    hls_fragment    10;").append("\n");
        sb.append("    hls_window      60;").append("\n");
        sb.append("    hls_path        ./objs/nginx/html;").append("\n");
        sb.append("    hls_m3u8_file   [app]/[stream].m3u8;").append("\n");
        sb.append("    hls_ts_file     [app]/[stream]-[seq].ts;");
        sb.append("  }").append("\n");
        sb.append("}");

        return sb.toString();
    }
}
