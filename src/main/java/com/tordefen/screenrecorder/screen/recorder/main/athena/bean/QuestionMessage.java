/*
 * Describes one quiz question: title, sequence number, quiz id, duration and option texts, each
 * readable through a getter. The class offers no setters or constructor arguments.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.bean;

import java.util.List;

/**
 * 问题的实体类
 */
public class QuestionMessage {
    private String title;
    private int seqNo;
    private String quizId;
    private long duration;
    /**
     * No getter exposes this field, so it is readable only through toString.
     */
    private long expireTs;
    private List<String> options;

    public String getTitle() {
        return title;
    }

    public int getSeqNo() {
        return seqNo;
    }

    public String getQuizId() {
        return quizId;
    }

    public long getDuration() {
        return duration;
    }

    public List<String> getOptions() {
        return options;
    }


    @Override
    public String toString() {
        // Logs print the label QuestionBean rather than the class name.
        return "QuestionBean{" +
                "title='" + title + '\'' +
                ", seqNo=" + seqNo +
                ", quizId='" + quizId + '\'' +
                ", duration=" + duration +
                ", expireTs=" + expireTs +
                ", options=" + options +
                '}';
    }
}
