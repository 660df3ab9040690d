/*
 * Defines the numeric codes for showing, hiding or updating a prompt and for the prompt kinds.
 * Each enum maps its code both ways through nativeInt and nativeToType.
 */
package com.eltenix.prompt;

public class PromptController {

    public enum DisplayParam {
        DP_SHOW(0),
        DP_HIDE(1),
        DP_UPDATE(2);

        public int nativeInt;
        /**
         * Ordered by nativeInt so nativeToType can index directly; a code outside 0..2 throws
         * ArrayIndexOutOfBoundsException.
         */
        private static DisplayParam[] sTypes = {DP_SHOW, DP_HIDE, DP_UPDATE};

        public static DisplayParam nativeToType(int ni) {
            return sTypes[ni];
        }

        DisplayParam(int ni) {
            nativeInt = ni;
        }
    }

    /**
     * The prompt kinds; a prompt reports its kind from getPropDescribe.
     */
    public enum DisplayType {
        DT_VOLUME(0),
        DT_MUTE(1),
        DT_BRAKE(2),
        DT_CALL(3),
        DT_NOTICE(4);

        public int nativeInt;
        /**
         * Same rule: DT_NOTICE is 4, and 5 throws.
         */
        private static DisplayType[] sTypes = {DT_VOLUME, DT_MUTE, DT_BRAKE, DT_CALL, DT_NOTICE};

        public static DisplayType nativeToType(int ni) {
            return sTypes[ni];
        }

        DisplayType(int ni) {
            nativeInt = ni;
        }
    }
}
