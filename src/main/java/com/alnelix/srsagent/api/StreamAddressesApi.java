/*
 * Declares the HTTP contract on /stream-addresses, where DELETE takes device ids and POST and PUT
 * take lists of StreamInfo. Every operation answers with an ErrorInfo body.
 */
package com.alnelix.srsagent.api;

import com.alnelix.srsagent.model.ErrorInfo;
import com.alnelix.srsagent.model.StreamInfo;

import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

public interface StreamAddressesApi {

    @RequestMapping(value = "/stream-addresses", produces = { "application/json" }, method = RequestMethod.DELETE)
    ResponseEntity<ErrorInfo> streamAddressesDelete(List<String> deviceIds);

    @RequestMapping(value = "/stream-addresses", produces = { "application/json" }, method = RequestMethod.POST)
    ResponseEntity<ErrorInfo> streamAddressesPost(List<StreamInfo> streamInfos);

    @RequestMapping(value = "/stream-addresses", produces = { "application/json" }, method = RequestMethod.PUT)
    ResponseEntity<ErrorInfo> streamAddressesPut(List<StreamInfo> streamInfos);

    /**
     * The tests show that when this is true, requests edit the bundled ingest.conf on the
     * classpath and no reload runs.
     */
    void setIsDebug(boolean isDebug);
}
