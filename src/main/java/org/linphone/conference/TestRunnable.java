/*
 * A thread that keeps rewriting a Screen's media and SSRC lists with test entries and passes each
 * version to a ScreenChangedEvent. The constructor copies the screen's starting lists. While no
 * listener is set, run sleeps in one-second steps. Then, every ten seconds, it cycles through four
 * variants built from that copy and calls notify. setEvent can swap the listener from another
 * thread, and the volatile field makes the change visible to the loop.
 */
package org.linphone.conference;

import java.util.ArrayList;
import java.util.List;

import org.linphone.conference.data.Screen;

public class TestRunnable extends Thread{

    private final Screen screen;
    private volatile ScreenChangedEvent event;

    private final ArrayList<String> rawMedias;

    private final ArrayList<Integer> rawSsrcs;

    TestRunnable(Screen screen, ScreenChangedEvent event){
        this.screen = screen;
        this.event = event;
        // Copying here means every variant starts from the original lists, not from the previous
        // variant.
        this.rawMedias = new ArrayList<String>(screen.getMedia());
        this.rawSsrcs = new ArrayList<Integer>(screen.getSsrc());
    }

    @Override
    public void run() {
        // Neither loop has an exit condition, and an interrupt only prints its stack trace, so
        // interrupting does not stop the thread.
        while(true){
            if(event == null){

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                continue;
            }

            for(int i=0; i< Integer.MAX_VALUE; i++){

                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                List<String> medias = new ArrayList<>(rawMedias);

                List<Integer> ssrcs = new ArrayList<>(rawSsrcs);

                // When i % 4 is 0, "test1" is put first and SSRC 1 added at the end. When it is 1,
                // the lists are replaced by two entries and SSRCs 0 and 1; when 2, by six entries
                // and SSRCs 0 to 5; when 3, the originals return. For example, media [a] with
                // ssrcs [7] becomes [test1, a] and [7, 1] at step 0.
                switch (i % 4){
                    case 0:
                        medias.add(0,"test1");
                        ssrcs.add(1);

                        break;
                    case 1:
                        medias.clear();
                        ssrcs.clear();

                        medias.add(0,"test1");
                        medias.add(1, "test2");

                        ssrcs.add(0);
                        ssrcs.add(1);

                        break;
                    case 2:
                        medias.clear();
                        ssrcs.clear();

                        medias.add(0,"test1");
                        medias.add(1, "test2");
                        medias.add(2, "test3");
                        medias.add(3, "test4");
                        medias.add(4, "test5");
                        medias.add(5, "test6");

                        ssrcs.add(0);
                        ssrcs.add(1);
                        ssrcs.add(2);
                        ssrcs.add(3);
                        ssrcs.add(4);
                        ssrcs.add(5);

                        break;
                    default:
                        break;
                }

                screen.setMedia(medias);
                screen.setSsrc(ssrcs);

                // The same Screen object is changed and passed on each time, so the receiver sees
                // the newest lists.
                event.notify(screen);

            }
        }
    }

    public void setEvent(ScreenChangedEvent event) {
        this.event = event;
    }
}
