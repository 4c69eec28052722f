package net.minecraft;

/** Stand-in for Minecraft's FoodComponent (class_4174): what eating an item gives and how long it takes. */
public record class_4174(int nutrition, float saturation, boolean canAlwaysEat, float eatSeconds) {
    /** Stand-in for FoodComponent.Builder (class_4175). */
    public static class class_4175 {
        private int nutrition;
        private float saturationModifier;
        private boolean canAlwaysEat;
        private float eatSeconds = 1.6F;

        public class_4175 method_19238(int nutrition) {
            this.nutrition = nutrition;
            return this;
        }

        public class_4175 method_19237(float saturationModifier) {
            this.saturationModifier = saturationModifier;
            return this;
        }

        public class_4175 method_19240() {
            this.canAlwaysEat = true;
            return this;
        }

        public class_4175 method_19241() {
            this.eatSeconds = 0.8F;
            return this;
        }

        public class_4174 method_19242() {
            return new class_4174(nutrition, nutrition * saturationModifier * 2.0F, canAlwaysEat, eatSeconds);
        }
    }
}
