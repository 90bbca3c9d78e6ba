package io.rong.imkit.feature.mention;

/**
 * One "@name" inside an input text: the mentioned user, the name shown, and where it lies
 * (start inclusive, end exclusive). offset is false right after the block is put in, so the text
 * change that put it there does not move it.
 */
public class MentionBlock {
    public String userId;
    public String name;
    public boolean offset;
    public int start;
    public int end;
}
