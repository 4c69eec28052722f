package net.minecraft;

/** Stand-in for Minecraft's Chunk (class_2791): a 16-wide column of sections. */
public abstract class class_2791 {
    private final class_1923 pos;
    private final class_2826[] sections;

    protected class_2791(class_1923 pos, int sectionCount) {
        this.pos = pos;
        this.sections = new class_2826[sectionCount];
        for (int i = 0; i < sectionCount; i++) {
            sections[i] = new class_2826();
        }
    }

    public class_1923 method_12004() {
        return pos;
    }

    public class_2826 method_38259(int yIndex) {
        return sections[yIndex];
    }
}
