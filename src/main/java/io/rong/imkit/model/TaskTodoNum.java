package io.rong.imkit.model;

/**
 * Number of the user's to-do tasks (/rce-app/staffService/queryTaskTodoNum).
 */
public class TaskTodoNum {

    private int taskNum;

    public int getTaskNum() {
        return taskNum;
    }
}
