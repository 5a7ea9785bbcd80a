/*
 * Drives the /stream-addresses endpoints through MockMvc against a temporary ingest config, then
 * checks the file's text and how many reload runs were logged. A dynamic property points
 * location.ingest at a temp file and location.reload at a script under stubs, and each test starts
 * from a fresh copy of the classpath ingest.conf. Several tests build their expected file by
 * running requests on a reset config, then compare another request sequence against it, so they
 * check equivalent results rather than literal text.
 */
package com.alnelix.srsagent.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alnelix.srsagent.entity.Location;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

@SpringBootTest
@AutoConfigureMockMvc
class StreamAddressesApiControllerTest {

    /**
     * This is static because the static property method below assigns it before the context
     * exists, and the instance methods read it afterwards.
     */
    private static Path ingest;

    /** Set by surefire in pom.xml; the reload stand-in appends one line per call there. */
    private static final Path reloadLog = Paths.get(System.getenv("SRS_RELOAD_LOG"));

    /**
     * This runs while the application context is built, so the application reads these values for
     * location.ingest and location.reload.
     */
    @DynamicPropertySource
    static void locations(DynamicPropertyRegistry registry) throws Exception {
        ingest = Files.createTempFile("ingest", ".conf");
        ingest.toFile().deleteOnExit();
        registry.add("location.ingest", ingest::toString);
        // The relative stubs path is made absolute so the value no longer depends on the working
        // directory.
        registry.add("location.reload", () -> Paths.get("stubs/srs-reload.sh").toAbsolutePath().toString());
    }

    @Autowired
    private MockMvc mvc;

    @Autowired
    private StreamAddressesApi api;

    @Autowired
    private Location location;

    @BeforeEach
    void resetConfig() throws Exception {
        // REPLACE_EXISTING is needed because the temp file already exists; without it the copy
        // throws FileAlreadyExistsException.
        Files.copy(new ClassPathResource("ingest.conf").getInputStream(), ingest, StandardCopyOption.REPLACE_EXISTING);
    }

    @Test
    void postAddsEachNewDeviceOnceAndReloads() throws Exception {
        // Each successful POST must add one reload, including the second POST whose only device is
        // a duplicate, so the count rises by 2.
        long reloads = reloads();
        send("POST", streams("cam1", "rtsp://cam.local/1", "cam2", "rtsp://cam.local/2"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.tag").value("新增流地址成功"));
        send("POST", streams("cam1", "rtsp://cam.local/other")).andExpect(status().isOk());

        String conf = conf();
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts
        // occurrences: one cam1 block gives two pieces, and the result is 1.
        assertEquals(1, conf.split("ingest  cam1\\{", -1).length - 1);
        assertTrue(conf.contains("ingest  cam2{") && conf.contains("url  rtsp://cam.local/1;"));
        // A later POST with a known device id leaves the first address in place.
        assertTrue(!conf.contains("rtsp://cam.local/other"));
        assertEquals(reloads + 2, reloads());
    }

    @Test
    void putReplacesKnownDeviceAndAddsNothingForUnknown() throws Exception {
        // The expected file holds cam2, then cam1 with the new address; equality after the PUT
        // means the replaced cam1 block ends up after cam2 and the unknown cam9 leaves no trace.
        send("POST", streams("cam2", "rtsp://cam.local/2", "cam1", "rtsp://cam.local/new"));
        String expected = conf();
        resetConfig();
        send("POST", streams("cam1", "rtsp://cam.local/old", "cam2", "rtsp://cam.local/2"));

        send("PUT", streams("cam1", "rtsp://cam.local/new", "cam9", "rtsp://cam.local/9"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.tag").value("修改流地址成功!"));
        assertEquals(expected, conf());
    }

    @Test
    void deleteRemovesKnownBlockAndKeepsTheRest() throws Exception {
        // The expected file holds only cam2, so the delete below must drop cam1's block whole and
        // ignore the unknown cam9.
        send("POST", streams("cam2", "rtsp://cam.local/2"));
        String expected = conf();
        resetConfig();
        send("POST", streams("cam1", "rtsp://cam.local/1", "cam2", "rtsp://cam.local/2"));

        mvc.perform(delete("/stream-addresses").param("device-id", "cam1", "cam9"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.tag").value("删除流地址成功!"));
        assertEquals(expected, conf());
    }

    @Test
    void lastBlockOfTheVhostIsReplacedAndDeletedCleanly() throws Exception {
        // This is a vhost with no blocks inside, so cam1 becomes the last block before the closing
        // brace, the case where neighbouring text is most likely to shift.
        String empty = "vhost __defaultVhost__ {\n}\n";
        Files.writeString(ingest, empty);
        send("POST", streams("cam1", "rtsp://cam.local/new"));
        // Whitespace is stripped because rewriting the last block may change blank lines or
        // indentation, and only the non-blank text is compared.
        String expected = conf().replaceAll("\\s", "");
        Files.writeString(ingest, empty);
        send("POST", streams("cam1", "rtsp://cam.local/old"));

        send("PUT", streams("cam1", "rtsp://cam.local/new")).andExpect(status().isOk());
        assertEquals(expected, conf().replaceAll("\\s", ""));
        mvc.perform(delete("/stream-addresses").param("device-id", "cam1")).andExpect(status().isOk());
        assertEquals(empty.replaceAll("\\s", ""), conf().replaceAll("\\s", ""));
    }

    @Test
    void concurrentPostsKeepEveryDevice() throws Exception {
        // Eight threads each post a different device; all eight must survive, so concurrent
        // read-modify-write of the file must not lose an update.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<ResultActions>> posts = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            String body = streams("cam" + i, "rtsp://cam.local/" + i);
            posts.add(pool.submit(() -> send("POST", body)));
        }
        for (Future<ResultActions> post : posts) {
            // get() rethrows a failed request as ExecutionException, which fails the test.
            post.get().andExpect(status().isOk());
        }
        pool.shutdown();
        for (int i = 0; i < 8; i++) {
            assertTrue(conf().contains("ingest  cam" + i + "{"), "cam" + i);
        }
    }

    @Test
    void debugModeEditsBundledConfigWithoutReload() throws Exception {
        // getFile needs the resource to be a plain file on disk, not an entry inside a jar.
        Path bundled = new ClassPathResource("ingest.conf").getFile().toPath();
        String original = Files.readString(bundled);
        long reloads = reloads();
        // api is the same bean MockMvc calls, so the flag changes the requests that follow.
        api.setIsDebug(true);
        try {
            send("POST", streams("cam1", "rtsp://cam.local/1")).andExpect(status().isOk());
            assertTrue(Files.readString(bundled).contains("ingest  cam1{"));
            mvc.perform(delete("/stream-addresses").param("device-id", "cam1")).andExpect(status().isOk());
            assertEquals(original, Files.readString(bundled));
        } finally {
            api.setIsDebug(false);
            Files.writeString(bundled, original);
        }
        // Debug mode must leave the temp config untouched and log no reload.
        assertEquals(original, conf());
        assertEquals(reloads, reloads());
    }

    @Test
    void apiDocsListTheThreeOperations() throws Exception {
        // The generated API description must list all three methods under the one path.
        mvc.perform(get("/v2/api-docs")).andExpect(status().isOk())
                .andExpect(jsonPath("$.paths['/stream-addresses'].delete").exists())
                .andExpect(jsonPath("$.paths['/stream-addresses'].post").exists())
                .andExpect(jsonPath("$.paths['/stream-addresses'].put").exists());
    }

    @Test
    void invalidInputIsRefusedWithoutTouchingConfig() throws Exception {
        String original = conf();
        // The rejected inputs are an empty list, a missing ingestStream, and ids or addresses
        // containing ';', '{' or '}', the characters that end lines and delimit blocks in the
        // config.
        expect(send("POST", "[]"), 400, "参数不可为空!");
        expect(send("POST", "[{\"deviceId\":\"cam1\"}]"), 400, "参数信息不完整!");
        for (String illegal : new String[] { ";", "{", "}" }) {
            expect(send("POST", streams("cam" + illegal, "rtsp://cam.local/1")), 400, "参数信息包含非法字符!");
        }
        expect(send("PUT", streams("cam1", "rtsp://cam.local/1;")), 400, "参数信息包含非法字符!");
        // An empty device-id value is refused the same way.
        expect(mvc.perform(delete("/stream-addresses").param("device-id", "")), 400, "设备id未输入!");
        // None of the refused requests may write the file.
        assertEquals(original, conf());
    }

    @Test
    void unreadableConfigAndUnrunnableReloadAreReported() throws Exception {
        // With the config file gone, reading fails and is reported as 400; resetConfig then copies
        // it back.
        Files.delete(ingest);
        expect(send("PUT", streams("cam1", "rtsp://cam.local/1")), 400, "读取配置文件时出错!");

        resetConfig();
        String reload = location.getReload();
        // Both a reload path that does not exist and a script exiting with status 1 must give 500.
        location.setReload(ingest.resolveSibling("missing-srs-reload.sh").toString());
        try {
            expect(send("POST", streams("cam1", "rtsp://cam.local/1")), 500, "重载srs服务器失败!");
            Path failing = Files.writeString(Files.createTempFile("srs-reload", ".sh"), "#!/bin/sh\nexit 1\n");
            failing.toFile().deleteOnExit();
            location.setReload(failing.toString());
            expect(send("POST", streams("cam2", "rtsp://cam.local/2")), 500, "重载srs服务器失败!");
        } finally {
            // The Location bean is shared by later tests, so its reload path is put back.
            location.setReload(reload);
        }
    }

    private ResultActions send(String method, String body) throws Exception {
        // Any method other than "PUT" sends a POST; DELETE requests are built inline because they
        // carry query parameters, not a body.
        return mvc.perform((method.equals("PUT") ? put("/stream-addresses") : post("/stream-addresses"))
                .contentType(MediaType.APPLICATION_JSON).content(body));
    }

    private static void expect(ResultActions result, int status, String tag) throws Exception {
        // The body's errorCode must repeat the HTTP status.
        result.andExpect(status().is(status)).andExpect(jsonPath("$.errorCode").value(status))
                .andExpect(jsonPath("$.tag").value(tag));
    }

    /** Pairs of device id and stream address, as the JSON request body. */
    private static String streams(String... idsAndStreams) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < idsAndStreams.length; i += 2) {
            sb.append(i == 0 ? "" : ",").append("{\"deviceId\":\"").append(idsAndStreams[i])
                    .append("\",\"ingestStream\":\"").append(idsAndStreams[i + 1]).append("\"}");
        }
        return sb.append("]").toString();
    }

    private static String conf() throws Exception {
        return Files.readString(ingest);
    }

    private static long reloads() throws Exception {
        // A missing log means no reload has run yet, so the count is 0.
        return Files.exists(reloadLog) ? Files.readAllLines(reloadLog).size() : 0;
    }
}
