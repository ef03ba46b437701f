/*
 * Carries a quiz's final outcome, whether it was won and a long amount, with quizId and currency
 * visible only through toString.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.bean;

public class FinishMessage {
    private String quizId;
    private boolean won;
    private long amount;
    private String currency;


    public boolean isWon() {
        return won;
    }


    public long getAmount() {
        return amount;
    }


    @Override
    public String toString() {
        // The label printed is ActivityResultBean, not this class's name.
        return "ActivityResultBean{" +
                "quizId='" + quizId + '\'' +
                ", won=" + won +
                ", amount=" + amount +
                ", currency='" + currency + '\'' +
                '}';
    }
}
