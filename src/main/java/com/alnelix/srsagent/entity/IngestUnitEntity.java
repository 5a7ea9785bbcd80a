/*
 * Holds the settings of one ffmpeg ingest task and renders them as an SRS ingest block, which
 * IngestConfEntity.toString places inside the default vhost. Only the id, enabled flag, input URL
 * and output address vary; the ffmpeg path and the engine's codec settings are fixed text.
 */
package com.alnelix.srsagent.entity;

public class IngestUnitEntity {

    private String ingestId;
    /**
     * Written verbatim after the enabled directive, so it must hold a value SRS accepts there,
     * such as on or off.
     */
    private String isEnabled;
    private String inputAddress;
    private String outputAddress;

    public String getIngestId() {
        return ingestId;
    }

    public void setIngestId(String ingestId) {
        this.ingestId = ingestId;
    }

    public String getIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(String isEnabled) {
        this.isEnabled = isEnabled;
    }

    public String getInputAddress() {
        return inputAddress;
    }

    public void setInputAddress(String inputAddress) {
        this.inputAddress = inputAddress;
    }

    public String getOutputAddress() {
        return outputAddress;
    }

    public void setOutputAddress(String outputAddress) {
        this.outputAddress = outputAddress;
    }

    @Override
    public String toString() {
        // Each field is appended as is, so a field left unset prints as the word null; with
        // ingestId cam1 the first line reads "    ingest  cam1{".
        StringBuffer sb = new StringBuffer();
        sb.append("    ingest")
                .append("  ").append(this.ingestId).append("{").append("\n");
        sb.append("        enabled")
                .append("  ").append(this.isEnabled).append(";\n");
        sb.append("        input {").append("\n");
        sb.append("            type")
                .append("  stream").append(";\n");
        sb.append("            url")
                .append("  ").append(this.inputAddress).append(";\n");
        sb.append("        }").append("\n");
        sb.append("        ffmpeg")
                .append("  ./objs/ffmpeg/bin/ffmpeg").append(";\n");
        sb.append("        engine {").append("\n");
        sb.append("            enabled")
                .append("  ").append("on").append(";\n");
        // Video is copied unchanged, while audio is re-encoded with libfdk_aac at the bitrate,
        // sample rate and channel count set below.
        sb.append("            vcodec    copy;").append("\n");
        sb.append("            acodec  libfdk_aac;").append("\n");
        sb.append("            abitrate    70;").append("\n");
        sb.append("            asample_rate    44100;").append("\n");
        sb.append("            achannels    2;").append("\n");
        sb.append("            aparams {").append("\n")
                .append("               bsf:a    aac_adtstoasc;").append("\n")
                .append("            }\n");
        sb.append("            output")
                .append("       ").append(this.outputAddress).append(";\n");
        sb.append("        }").append("\n");
        // The block ends without a newline; IngestConfEntity adds one after each unit.
        sb.append("    }");
        return sb.toString();
    }
}
