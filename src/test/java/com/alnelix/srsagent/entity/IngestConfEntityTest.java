/*
 * Checks that IngestConfEntity's toString renders one ingest block per unit, in list order, inside
 * the default vhost and before the hls section, with balanced braces.
 */
package com.alnelix.srsagent.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class IngestConfEntityTest {

    @Test
    void rendersOneIngestBlockPerUnitInsideDefaultVhost() {
        List<IngestUnitEntity> units = new ArrayList<>();
        for (String id : new String[] { "cam1", "cam2" }) {
            IngestUnitEntity unit = new IngestUnitEntity();
            unit.setIngestId(id);
            unit.setIsEnabled("on");
            unit.setInputAddress("rtsp://cam.local/" + id);
            unit.setOutputAddress("rtmp://srs.local/" + id + "/" + id);
            units.add(unit);
        }
        IngestConfEntity entity = new IngestConfEntity();
        entity.setIngestUnitEntities(units);
        String conf = entity.toString();

        int vhost = conf.indexOf("vhost __defaultVhost__ {");
        int cam1 = conf.indexOf("ingest  cam1{");
        int cam2 = conf.indexOf("ingest  cam2{");
        int hls = conf.indexOf("hls {");
        // Each index must be found and strictly increasing, so a missing block (index -1) or a
        // reordered one fails, and conf is printed as the message.
        assertTrue(vhost >= 0 && vhost < cam1 && cam1 < cam2 && cam2 < hls, conf);
        // Split with limit -1 counts occurrences as pieces minus one; two units must give exactly
        // 2.
        assertEquals(2, conf.split("ingest  ", -1).length - 1);
        assertTrue(conf.contains("url  rtsp://cam.local/cam2;") && conf.contains("hls_fragment "));
        // Equal counts of '{' and '}' are a coarse check that every block is closed.
        assertEquals(conf.chars().filter(c -> c == '{').count(), conf.chars().filter(c -> c == '}').count());
        assertTrue(conf.endsWith("}"));
    }
}
