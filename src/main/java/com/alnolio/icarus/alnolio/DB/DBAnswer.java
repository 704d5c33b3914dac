/*
 * Maps one row of the xUtils "answer" table. Each row records one answer option for a question,
 * whether it was chosen, whether it is right, and its ownId.
 */
package com.alnolio.icarus.alnolio.DB;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "answer")
public class DBAnswer {
    /**
     * Auto-id primary key, set by the database and not by this code.
     */
    @Column(name = "id", isId = true)
    private int id;

    @Column(name = "questionObjectId")
    public String questionObjectId;

    @Column(name = "answerId")
    public String answerId;

    @Column(name = "isChoose")
    public boolean isChoose;

    @Column(name = "isRight")
    public boolean isRight;

    @Column(name = "ownId")
    public String ownId;

    public String getQuestionObjectId() {
        return questionObjectId;
    }

    public void setQuestionObjectId(String questionObjectId) {
        this.questionObjectId = questionObjectId;
    }

    public void setAnswerId(String answerId) {
        this.answerId = answerId;
    }

    public String getAnswerId() {
        return answerId;
    }

    /**
     * Boxes the primitive field, so this never returns null.
     */
    public Boolean getChoose() {
        return isChoose;
    }

    /**
     * Unboxes the argument into a primitive field, so passing null throws a NullPointerException.
     * The same holds for setRight.
     */
    public void setChoose(Boolean choose) {
        isChoose = choose;
    }

    public Boolean getRight() {
        return isRight;
    }

    public void setRight(Boolean right) {
        isRight = right;
    }

    public String getOwnId() {
        return ownId;
    }

    public void setOwnId(String ownId) {
        this.ownId = ownId;
    }
}
