/*
 * Describes a screen layout: a mode string, the list of media shown and optional ssrc values.
 */
package org.linphone.conference.data;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

@Data
@NoArgsConstructor
public class Screen {

    /**
     * ScreenMode type
     */
    public class Mode {
        /**
         * Plain string constants meant for the mode field. Nothing here restricts mode to these
         * values.
         */
        public static final String FULLSCREEN = "FULLSCREEN";
        public static final String NineSmallWindows = "NineSmallWindows";
        public static final String FiveSmallWindowsOverFullScreen = "FiveSmallWindowsOverFullScreen";
        public static final String FullScreenWithLowDefinition = "FullScreenWithLowDefinition";
    }

    @NonNull
    String mode;

    @NonNull
    List<String> media;

    List<Integer> ssrc;

    public Screen(@NonNull String mode, @NonNull List<String> media, List<Integer> ssrc) {
        this.mode = mode;
        this.media = media;
        this.ssrc = ssrc;
    }
}
