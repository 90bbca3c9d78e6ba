/*
 * Mutable holder pairing a participant uuid with a stage index and a vad value; toString renders
 * all three, so uuid "a1", index 2 and vad 1 print as Stage{participant_uuid='a1', stage_index=2,
 * vad=1}.
 */
package com.selbemex.entities;

public class Stage {
    private String participant_uuid;
    private int stage_index;
    private int vad;

    public String getParticipant_uuid() {
        return participant_uuid;
    }

    public void setParticipant_uuid(String participant_uuid) {
        this.participant_uuid = participant_uuid;
    }

    public int getStage_index() {
        return stage_index;
    }

    public void setStage_index(int stage_index) {
        this.stage_index = stage_index;
    }

    public int getVad() {
        return vad;
    }

    public void setVad(int vad) {
        this.vad = vad;
    }

    @Override
    public String toString() {
        return "Stage{" +
                "participant_uuid='" + participant_uuid + '\'' +
                ", stage_index=" + stage_index +
                ", vad=" + vad +
                '}';
    }
}
