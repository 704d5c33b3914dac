package com.alnolio.icarus.alnolio.Model;

/**
 * Per-answer state kept in QuestionAppendVO.answersResult; both flags start false.
 */
public class AnswerAppendVO{

    public boolean isChoose = false;    // is choose for this question.
    public boolean isRight = false;    // is right

}
