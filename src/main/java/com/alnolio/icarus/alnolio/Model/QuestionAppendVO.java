/*
 * Holds per-question flags for saved, attempted and correct, plus per-answer results keyed by
 * string.
 */
package com.alnolio.icarus.alnolio.Model;

import java.util.HashMap;

public class QuestionAppendVO {

    public boolean isSave = false;//是否收藏
    public boolean isDone = false;//是否做题
    public boolean isRight = false;//是否正确

    public HashMap<String, AnswerAppendVO> answersResult = new HashMap<>();

}
