/*
 * Builds lists of LayoutRuler tiles for video layouts on a square canvas that is 24 units on each
 * side, and can save such a list as a JSON config file. Each generator makes new rulers in a new
 * ArrayList, so callers can edit a result without touching any other list. The grid builders put
 * tile i at column i % cols and row i / cols, with a gap before each tile. Tile sizes are chosen
 * so that tiles plus gaps add up to 24 along each axis the grid fills. generateConfigFile takes
 * any of these lists plus a layout mode and writes their positions and sizes to
 * AppConfig.LAYOUT_CONFIG_OUTPUT_PATH.
 */
package com.priralio.code.ui.layout;

import com.priralio.code.base.AppConfig;
import com.priralio.code.util.CollectionUtill;
import com.priralio.code.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RulerConstruct {

    /**
     * Most layout types also serve as tile counts in the loops below (6, 8 and 4 tiles). SOUDUKU
     * is 1, so generateSoudukuLayout adds 8 to it to reach nine tiles.
     */
    public static final int LAYOUT_TYPE_SOUDUKU = 1;
    public static final int LAYOUT_TYPE_SIX_PARTS = 6;
    public static final int LAYOUT_TYPE_EIGHT_PARTS = 8;
    public static final int LAYOUT_TYPE_PINZIGE = 3;
    public static final int LAYOUT_TYPE_TIANZIGE = 4 ;

    /**
     * generateConfigFile writes these mode values to the config unchanged, under "layoutMode".
     */
    public static final int LAYOUT_MODE_EQUATION = 1;
    public static final int LAYOUT_MODE_VIDEO_IN_VIDEO = 0;

    /**
     * The gap between tiles and the canvas edge, in the same units as positions and sizes.
     */
    public static final float SMALL_VIDEO_DEFAULT_MARGIN = 0.05f;
    /**
     * Equals the side of the square canvas that every layout here fills.
     */
    public static final int TOTAL_AVERAGE_NUM = 24;

    /**
     * Makes a 2x2 grid of 11.925-unit squares. Check: 2 * 11.925 + 3 * 0.05 = 24.0 on each axis.
     */
    public static List<LayoutRuler> generateTianZiGeLayout(){
        List<LayoutRuler> downRulerList = new ArrayList<>();
        for (int i = 0; i < LAYOUT_TYPE_TIANZIGE; i++) {
            LayoutRuler ruler = new LayoutRuler();
            int row = i / 2;
            int lineNum = i % 2;
            // For i = 3: row 1 and column 1, so x = y = 11.925 + 2 * 0.05 = 12.025.
            ruler.setxPosition(lineNum * 11.925f + (lineNum + 1) * SMALL_VIDEO_DEFAULT_MARGIN);
            ruler.setyPosition(row * 11.925f + (row + 1) * SMALL_VIDEO_DEFAULT_MARGIN);
            ruler.setWidth(11.925f);
            ruler.setHeight(11.925f);
            ruler.setMargin(SMALL_VIDEO_DEFAULT_MARGIN);
            downRulerList.add(ruler);
        }
        return downRulerList;
    }

    /**
     * Makes a 3x3 grid of 7.933333-unit squares. Check: 3 * 7.933333 + 4 * 0.05 ≈ 24.0.
     */
    public static List<LayoutRuler> generateSoudukuLayout(){
        List<LayoutRuler> downRulerList = new ArrayList<>();
        // The bound is 1 + 8 = 9 tiles, numbered 0..8. Tile 8 lands at row 2, column 2.
        for (int i = 0; i < LAYOUT_TYPE_SOUDUKU + 8; i++) {
            LayoutRuler ruler = new LayoutRuler();
            int rowNum = i / 3;
            int lineNum = i % 3;
            ruler.setxPosition(lineNum * 7.933333f + (lineNum + 1) * SMALL_VIDEO_DEFAULT_MARGIN);
            ruler.setyPosition(rowNum * 7.933333f + (rowNum + 1) * SMALL_VIDEO_DEFAULT_MARGIN);
            ruler.setWidth(7.933333f);
            ruler.setHeight(7.933333f);
            ruler.setMargin(SMALL_VIDEO_DEFAULT_MARGIN);
            downRulerList.add(ruler);
        }
        return downRulerList;
    }

    /**
     * Makes two 11.925-unit squares side by side, centred top to bottom on the canvas.
     */
    public static List<LayoutRuler> generateHalfPartsLayout(){
        List<LayoutRuler> downRulerList = new ArrayList<>();
        LayoutRuler leftRuler = new LayoutRuler();
        leftRuler.setxPosition(0.05f);
        // 6.0375 + 11.925 + 6.0375 = 24, so equal space is left above and below the tiles.
        leftRuler.setyPosition(6.0375f);
        leftRuler.setWidth(11.925f);
        leftRuler.setHeight(11.925f);
        leftRuler.setMargin(SMALL_VIDEO_DEFAULT_MARGIN);
        downRulerList.add(leftRuler);

        LayoutRuler rightRuler = new LayoutRuler();
        // This is 0.05 + 11.925 + 0.05, the x where the second column starts in the 2x2 grid.
        rightRuler.setxPosition(12.025001f);
        rightRuler.setyPosition(6.0375f);
        rightRuler.setWidth(11.925f);
        rightRuler.setHeight(11.925f);
        rightRuler.setMargin(SMALL_VIDEO_DEFAULT_MARGIN);
        downRulerList.add(rightRuler);
        return downRulerList;
    }

    /**
     * Makes three columns and two rows of 7.933333-unit squares. The vertical gap of 2.7111113
     * replaces the margin so the two rows spread over the full height: 2 * 7.933333 + 3 *
     * 2.7111113 ≈ 24.
     */
    public static List<LayoutRuler> generateSixPartsLayout(){
        List<LayoutRuler> downRulerList = new ArrayList<>();
        for (int i = 0; i < LAYOUT_TYPE_SIX_PARTS; i++) {
            LayoutRuler ruler = new LayoutRuler();
            int rowNum = i / 3;
            int lineNum = i % 3;
            ruler.setxPosition(lineNum * 7.933333f + (lineNum + 1) * SMALL_VIDEO_DEFAULT_MARGIN);
            // Row 0 gives y = 2.7111113. Row 1 gives y = 7.933333 + 2 * 2.7111113 ≈ 13.355556.
            ruler.setyPosition(rowNum * 7.933333f + (rowNum + 1) * 2.7111113f);
            ruler.setWidth(7.933333f);
            ruler.setHeight(7.933333f);
            ruler.setMargin(SMALL_VIDEO_DEFAULT_MARGIN);
            downRulerList.add(ruler);
        }
        return downRulerList;
    }

    /**
     * Makes three 11.925-unit squares: one in the top row and two filling the bottom row. The list
     * order is top, bottom-left, bottom-right.
     */
    public static List<LayoutRuler> generatePinZiGeLayout(){
        List<LayoutRuler> downRulerList = new ArrayList<>();

        //top-center
        LayoutRuler topRight = new LayoutRuler();
        topRight.setxPosition(6.05f);
        topRight.setyPosition(0.05f);
        topRight.setWidth(11.925f);
        topRight.setHeight(11.925f);
        topRight.setMargin(SMALL_VIDEO_DEFAULT_MARGIN);
        downRulerList.add(topRight);

        //bottom-left
        LayoutRuler bottomLeft = new LayoutRuler();
        bottomLeft.setxPosition(0.05f);
        // The bottom row starts at 0.05 + 11.925 + 0.05, like the second row of the 2x2 grid.
        bottomLeft.setyPosition(12.025001f);
        bottomLeft.setWidth(11.925f);
        bottomLeft.setHeight(11.925f);
        bottomLeft.setMargin(SMALL_VIDEO_DEFAULT_MARGIN);
        downRulerList.add(bottomLeft);

        //bottom-right
        LayoutRuler bottomRight = new LayoutRuler();
        bottomRight.setxPosition(12.025001f);
        bottomRight.setyPosition(12.025001f);
        bottomRight.setWidth(11.925f);
        bottomRight.setHeight(11.925f);
        bottomRight.setMargin(SMALL_VIDEO_DEFAULT_MARGIN);
        downRulerList.add(bottomRight);
        return downRulerList;
    }

    /**
     * Makes four columns by two rows of tall tiles, 5.9375 wide and 11.925 high. Check: 4 * 5.9375
     * + 5 * 0.05 = 24.0 wide and 2 * 11.925 + 3 * 0.05 = 24.0 high.
     */
    public static List<LayoutRuler> generateEightPartsLayout(){
        List<LayoutRuler> downRulerList = new ArrayList<>();
        for (int i = 0; i < LAYOUT_TYPE_EIGHT_PARTS; i++) {
            LayoutRuler ruler = new LayoutRuler();
            int rowNum = i / 4;
            int lineNum = i % 4;
            ruler.setxPosition(lineNum * 5.9375f + (lineNum + 1) * SMALL_VIDEO_DEFAULT_MARGIN);
            ruler.setyPosition(rowNum * 11.925f + (rowNum + 1) * SMALL_VIDEO_DEFAULT_MARGIN);
            ruler.setWidth(5.9375f);
            ruler.setHeight(11.925f);
            ruler.setMargin(SMALL_VIDEO_DEFAULT_MARGIN);
            downRulerList.add(ruler);
        }
        return downRulerList;
    }

    /**
     * Index 0 is the full-canvas ruler. Indexes 1..5 are a strip of small tiles along the bottom
     * edge.
     */
    public static List<LayoutRuler> generateVideoInVideoWithSmallSelf(){
        List<LayoutRuler> downRulerList = new ArrayList<>();

        // Uses the same geometry as generateBigSelfLayout, so that method defines the full-canvas
        // ruler in one place.
        LayoutRuler bigSelfWindow = generateBigSelfLayout().get(0);
        downRulerList.add(bigSelfWindow);

        // Five 4.74-unit squares: 5 * 4.74 + 6 * 0.05 = 24.0 across.
        for (int i = 0; i < 5; i++) {
            LayoutRuler ruler = new LayoutRuler();
            ruler.setxPosition(i * 4.7400002f + (i + 1) * SMALL_VIDEO_DEFAULT_MARGIN);
            // 19.210001 + 4.7400002 ≈ 23.95, which leaves one 0.05 margin under the strip.
            ruler.setyPosition(19.210001f);
            ruler.setWidth(4.7400002f);
            ruler.setHeight(4.7400002f);
            ruler.setMargin(SMALL_VIDEO_DEFAULT_MARGIN);
            downRulerList.add(ruler);
        }

        return downRulerList;
    }

    /**
     * Holds the same six rulers as generateVideoInVideoWithSmallSelf, but the full-canvas ruler is
     * last (index 5) rather than first. Code that reads the list by index gets a different slot
     * mapping.
     */
    public static List<LayoutRuler> generateVideoInVideoWithBigSelf(){
        List<LayoutRuler> downRulerList = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            LayoutRuler ruler = new LayoutRuler();
            ruler.setxPosition(i * 4.7400002f + (i + 1) * SMALL_VIDEO_DEFAULT_MARGIN);
            ruler.setyPosition(19.210001f);
            ruler.setWidth(4.7400002f);
            ruler.setHeight(4.7400002f);
            ruler.setMargin(SMALL_VIDEO_DEFAULT_MARGIN);
            downRulerList.add(ruler);
        }

        LayoutRuler ruler = new LayoutRuler();
        ruler.setxPosition(0f);
        ruler.setyPosition(0f);
        ruler.setWidth(24f);
        ruler.setHeight(24f);
        ruler.setMargin(0f);
        // Only the full-canvas rulers set the border width to -1. The other tiles keep
        // LayoutRuler's default.
        ruler.setBorderWdith(-1);
        downRulerList.add(ruler);
        return downRulerList;
    }

    public static List<LayoutRuler> generateBigSelfLayout(){
        List<LayoutRuler> downRulerList = new ArrayList<>();
        LayoutRuler ruler = new LayoutRuler();
        ruler.setxPosition(0f);
        ruler.setyPosition(0f);
        ruler.setWidth(24f);
        ruler.setHeight(24f);
        ruler.setMargin(0f);
        ruler.setBorderWdith(-1);
        downRulerList.add(ruler);

        return downRulerList;
    }

    /**
     * The file records only x, y, width and height for each ruler. Margin and border width are not
     * written.
     */
    public static void generateConfigFile(List<LayoutRuler> downRulerList,
                                          int layoutMode){
        // If CollectionUtill.isEmptyList reports the list empty, the method returns and writes no
        // file.
        if (CollectionUtill.isEmptyList(downRulerList)){
            return;
        }
        try {
            JSONObject layoutConfig = new JSONObject();
            layoutConfig.put("layoutMode", layoutMode);
            JSONArray layoutArray = new JSONArray();
            for (LayoutRuler ruler : downRulerList){
                JSONObject layoutItem = new JSONObject();
                // put widens each float getter value to double, so a value such as 7.933333f is
                // stored with the digits of its exact binary value, not as written in the source.
                layoutItem.put("xPosition", ruler.getxPosition());
                layoutItem.put("yPosition", ruler.getyPosition());
                layoutItem.put("width", ruler.getWidth());
                layoutItem.put("height", ruler.getHeight());
                layoutArray.put(layoutItem);
            }
            layoutConfig.put("rulerList", layoutArray);

            // The write is the last step in the try. A JSONException thrown while building the
            // object skips it and is only printed.
            FileUtils.writeFileFromString(AppConfig.LAYOUT_CONFIG_OUTPUT_PATH,
                    layoutConfig.toString(),
                    false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
