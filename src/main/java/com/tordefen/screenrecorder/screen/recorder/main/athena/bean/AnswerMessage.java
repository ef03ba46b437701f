/*
 * Holds one answered question's data: title, options, counts, total, the answer and a state
 * string, plus a locally set result. The class has no constructor and no setters for the other
 * fields, so only result can be changed through it.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.bean;

import java.util.List;

/**
 * 答案的实体类
 */
public class AnswerMessage {
    private String title;
    private String quizId;
    private int seqNo;
    private String state;
    private int answer;
    private int total;
    /**
     * Neither list is checked for null or for matching length anywhere in this class.
     */
    private List<String> options;
    private List<Integer> counts;

    /**
     * Starts at -1 and stays there until setResult is called, so -1 means no result has been
     * assigned.
     */
    private int result = -1;

    public String getTitle() {
        return title;
    }

    public String getState() {
        return state;
    }

    public int getAnswer() {
        return answer;
    }

    public List<String> getOptions() {
        return options;
    }

    public List<Integer> getCounts() {
        return counts;
    }


    public int getTotal() {
        return total;
    }


    public int getResult() {
        return result;
    }


    public void setResult(int result) {
        this.result = result;
    }

    @Override
    public String toString() {
        // The printed label is AnswerBean rather than the class name, so log searches need that
        // text.
        return "AnswerBean{" +
                "title='" + title + '\'' +
                ", quizId='" + quizId + '\'' +
                ", seqNo=" + seqNo +
                ", state='" + state + '\'' +
                ", answer=" + answer +
                ", total=" + total +
                ", result=" + result +
                ", options=" + options +
                ", counts=" + counts +
                '}';
    }
}
