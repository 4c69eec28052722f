package net.minecraft;

/** Stand-in for Minecraft's Random (class_5819): a seeded random source. */
public interface class_5819 {
    static class_5819 method_43049(long seed) {
        java.util.Random random = new java.util.Random(seed);
        return new class_5819() {
            public int method_43048(int bound) {
                return random.nextInt(bound);
            }

            public int nextInt() {
                return random.nextInt();
            }

            public long nextLong() {
                return random.nextLong();
            }

            public boolean nextBoolean() {
                return random.nextBoolean();
            }

            public float method_43057() {
                return random.nextFloat();
            }

            public double method_43058() {
                return random.nextDouble();
            }

            public double nextGaussian() {
                return random.nextGaussian();
            }
        };
    }

    int method_43048(int bound);

    int nextInt();

    long nextLong();

    boolean nextBoolean();

    float method_43057();

    double method_43058();

    double nextGaussian();
}
