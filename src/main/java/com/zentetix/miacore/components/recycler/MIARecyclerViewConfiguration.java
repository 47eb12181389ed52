/*
 * Turns a component's JSON "args" object into recycler view layout settings. The constructor first
 * resets every field through zero(). Then, when both the component and its "args" exist, it reads
 * each key with a string fallback. Spacing, divider size and edge insets are parsed and multiplied
 * by the screen density, so the stored values are pixels. Each on/off flag is true only when its
 * parsed number is above zero. The getters and setters read and replace the fields directly, with
 * no checks.
 */
package com.zentetix.miacore.components.recycler;

import android.content.Context;

import org.json.JSONObject;

public class MIARecyclerViewConfiguration {

    /**
     * Chosen from "type": a missing key or "collection_view" (any case) gives COLLECTION_VIEW, and
     * any other text gives TABLE_VIEW.
     */
    public enum Type {
        TABLE_VIEW, COLLECTION_VIEW
    }

    public enum Direction {
        HORIZONTAL, VERTICAL
    }

    private Type type;

    private Direction direction;

    /**
     * Stored in pixels, already multiplied by the display density; the same holds for
     * interItemSpacing and dividerSize.
     */
    private float interLineSpacing;

    private float interItemSpacing;

    /**
     * Always four entries after construction, in the order of the "edge_insets" array, each scaled
     * by density.
     */
    private float[] edgeInsets;

    /**
     * columns and rows are plain counts kept as floats and are not scaled, so "2.5" stays 2.5;
     * dividerSize is scaled.
     */
    private float columns, rows, dividerSize;

    private boolean pagingEnabled, editingEnabled, scrollingEnabled, selectionEnabled, multiSectionsEnabled, directionalLockEnabled, bounceVerticalEnabled, bounceHorizontalEnabled, verticalScrollIndicatorEnabled, horizontalScrollIndicatorEnabled, multiSelectionEnabled;

    /**
     * Never null after the constructor, because a missing "cell_size" is replaced by an empty
     * object; cell, header and footer stay null when "args" exists but lacks them.
     */
    private JSONObject cellSize;
    private JSONObject cell;
    private JSONObject header;
    private JSONObject footer;

    private String source;

    private String navbarComponentId;

    private String navbarEditButtonToggleId;

    private String comparisonKey;

    public MIARecyclerViewConfiguration(Context ctx, JSONObject component) {
        // Pixels per density-independent unit: with a density of 2, a spacing of "8" becomes 16.
        float density_factor = ctx.getResources().getDisplayMetrics().density;
        // Defaults go in first, so a null component or a component without "args" still yields a
        // usable configuration.
        zero();
        if (component != null) {
            JSONObject args = component.optJSONObject("args");
            if (args != null) {
                if (args.optString("type", "collection_view").equalsIgnoreCase("collection_view")) {
                    type = Type.COLLECTION_VIEW;
                } else {
                    type = Type.TABLE_VIEW;
                }
                if (args.optString("direction", "vertical").equalsIgnoreCase("vertical")) {
                    direction = Direction.VERTICAL;
                } else {
                    direction = Direction.HORIZONTAL;
                }
                // optString turns JSON numbers into text too, so both 8 and "8" parse. A
                // non-numeric value makes Float.parseFloat throw NumberFormatException, which
                // escapes the constructor.
                interLineSpacing = Float.parseFloat(args.optString("inter_line_spacing", "0")) * density_factor;
                interItemSpacing = Float.parseFloat(args.optString("inter_item_spacing", "0")) * density_factor;
                dividerSize = Float.parseFloat(args.optString("dividerSize", "0")) * density_factor;
                columns = Float.parseFloat(args.optString("columns", "1"));
                rows = Float.parseFloat(args.optString("rows", "1"));
                // Each index present in the array overwrites its default, and shorter arrays leave
                // the rest at zero: [4, 8] with density 2 gives {8, 16, 0, 0}.
                if (args.optJSONArray("edge_insets") != null) {
                    if (args.optJSONArray("edge_insets").length() > 0) {
                        edgeInsets[0] = Float.parseFloat(args.optJSONArray("edge_insets").optString(0, "0")) * density_factor;
                    }
                    if (args.optJSONArray("edge_insets").length() > 1) {
                        edgeInsets[1] = Float.parseFloat(args.optJSONArray("edge_insets").optString(1, "0")) * density_factor;
                    }
                    if (args.optJSONArray("edge_insets").length() > 2) {
                        edgeInsets[2] = Float.parseFloat(args.optJSONArray("edge_insets").optString(2, "0")) * density_factor;
                    }
                    if (args.optJSONArray("edge_insets").length() > 2) {
                        edgeInsets[3] = Float.parseFloat(args.optJSONArray("edge_insets").optString(3, "0")) * density_factor;
                    }
                }
                // Flags are read as numbers: "1" or "0.5" means true, and "0" or a negative means
                // false. A JSON true arrives as the text "true", which Float.parseFloat rejects
                // with NumberFormatException.
                pagingEnabled = Float.parseFloat(args.optString("paging_enable", "0")) > 0f;
                editingEnabled = Float.parseFloat(args.optString("editing_enabled", "0")) > 0f;
                // Unlike the other flags, "scrollable" and "directional_lock_enable" default to
                // enabled when missing.
                scrollingEnabled = Float.parseFloat(args.optString("scrollable", "1")) > 0f;
                selectionEnabled = Float.parseFloat(args.optString("allow_selection", "0")) > 0f;
                multiSelectionEnabled = Float.parseFloat(args.optString("allow_multiple_selection", "0")) > 0f;
                multiSectionsEnabled = Float.parseFloat(args.optString("has_multisection", "0")) > 0f;
                directionalLockEnabled = Float.parseFloat(args.optString("directional_lock_enable", "1")) > 0f;
                bounceVerticalEnabled = Float.parseFloat(args.optString("bounce_vertical", "0")) > 0f;
                bounceHorizontalEnabled = Float.parseFloat(args.optString("bounce_horizontal", "0")) > 0f;
                verticalScrollIndicatorEnabled = Float.parseFloat(args.optString("show_vertical_scroll_indicator", "0")) > 0f;
                horizontalScrollIndicatorEnabled = Float.parseFloat(args.optString("show_horizontal_scroll_indicator", "0")) > 0f;
                cellSize = args.optJSONObject("cell_size");
                if(cellSize==null) cellSize = new JSONObject();
                cell = args.optJSONObject("cell");
                header = args.optJSONObject("header");
                footer = args.optJSONObject("footer");
                // Text settings fall back to the same values zero() sets; a key present with a
                // JSON null value yields the fallback too.
                source = args.optString("source", "data");
                navbarComponentId = args.optString("navbar_component_id", "");
                navbarEditButtonToggleId = args.optString("navbar_edit_button_toggle_id", "");
                comparisonKey = args.optString("comparison_key", "comparison_key_default");
            }
        }
    }

    /**
     * Defaults for every field. They match the fallbacks used when parsing "args", except for
     * type and for cell, header and footer (null when "args" lacks them).
     */
    private void zero() {
        type = Type.TABLE_VIEW;
        direction = Direction.VERTICAL;
        interLineSpacing = 0f;
        interItemSpacing = 0f;
        // A fresh array for each instance, so writing into the insets of one configuration never
        // touches another's.
        edgeInsets = new float[]{0f, 0f, 0f, 0f};
        columns = 1f;
        rows = 1f;
        dividerSize = 0f;
        pagingEnabled = false;
        editingEnabled = false;
        scrollingEnabled = true;
        selectionEnabled = false;
        multiSelectionEnabled = false;
        multiSectionsEnabled = false;
        directionalLockEnabled = true;
        bounceVerticalEnabled = false;
        bounceHorizontalEnabled = false;
        verticalScrollIndicatorEnabled = false;
        horizontalScrollIndicatorEnabled = false;
        cellSize = new JSONObject();
        cell = new JSONObject();
        header = new JSONObject();
        footer = new JSONObject();
        source = "data";
        navbarComponentId = "";
        navbarEditButtonToggleId = "";
        comparisonKey = "comparison_key_default";
    }

    public Type getType() {
        return type;
    }

    public Direction getDirection() {
        return direction;
    }

    public float getInterLineSpacing() {
        return interLineSpacing;
    }

    public float getInterItemSpacing() {
        return interItemSpacing;
    }

    /**
     * Returns the stored array itself, so writing into it changes this configuration's insets.
     */
    public float[] getEdgeInsets() {
        return edgeInsets;
    }

    public float getColumns() {
        return columns;
    }

    public float getRows() {
        return rows;
    }

    public float getDividerSize() {
        return dividerSize;
    }

    public boolean isPagingEnabled() {
        return pagingEnabled;
    }

    public boolean isEditingEnabled() {
        return editingEnabled;
    }

    public boolean isScrollingEnabled() {
        return scrollingEnabled;
    }

    public boolean isSelectionEnabled() {
        return selectionEnabled;
    }

    public boolean isMultiSelectionEnabled() {
        return multiSelectionEnabled;
    }

    public boolean isMultiSectionsEnabled() {
        return multiSectionsEnabled;
    }

    public boolean isDirectionalLockEnabled() {
        return directionalLockEnabled;
    }

    public boolean isBounceVerticalEnabled() {
        return bounceVerticalEnabled;
    }

    public boolean isBounceHorizontalEnabled() {
        return bounceHorizontalEnabled;
    }

    public boolean isVerticalScrollIndicatorEnabled() {
        return verticalScrollIndicatorEnabled;
    }

    public boolean isHorizontalScrollIndicatorEnabled() {
        return horizontalScrollIndicatorEnabled;
    }

    public JSONObject getCellSize() {
        return cellSize;
    }

    public JSONObject getCell() {
        return cell;
    }

    public JSONObject getHeader() {
        return header;
    }

    public JSONObject getFooter() {
        return footer;
    }

    public String getSource() {
        return source;
    }

    public String getNavbarComponentId() {
        return navbarComponentId;
    }

    public String getNavbarEditButtonToggleId() {
        return navbarEditButtonToggleId;
    }

    public String getComparisonKey() {
        return comparisonKey;
    }

    /**
     * Setters take any value, including null, and do no density scaling; callers must pass pixels
     * for the spacing, divider and inset values.
     */
    public void setType(Type type) {
        this.type = type;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public void setInterLineSpacing(float interLineSpacing) {
        this.interLineSpacing = interLineSpacing;
    }

    public void setInterItemSpacing(float interItemSpacing) {
        this.interItemSpacing = interItemSpacing;
    }

    /**
     * Stores the caller's array reference without checking its length; code that reads four insets
     * expects four entries.
     */
    public void setEdgeInsets(float[] edgeInsets) {
        this.edgeInsets = edgeInsets;
    }

    public void setColumns(float columns) {
        this.columns = columns;
    }

    public void setRows(float rows) {
        this.rows = rows;
    }

    public void setDividerSize(float dividerSize) {
        this.dividerSize = dividerSize;
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    public void setEditingEnabled(boolean editingEnabled) {
        this.editingEnabled = editingEnabled;
    }

    public void setScrollingEnabled(boolean scrollingEnabled) {
        this.scrollingEnabled = scrollingEnabled;
    }

    public void setSelectionEnabled(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;
    }

    public void setMultiSelectionEnabled(boolean multiSelectionEnabled) {
        this.multiSelectionEnabled = multiSelectionEnabled;
    }

    public void setMultiSectionsEnabled(boolean multiSectionsEnabled) {
        this.multiSectionsEnabled = multiSectionsEnabled;
    }

    public void setDirectionalLockEnabled(boolean directionalLockEnabled) {
        this.directionalLockEnabled = directionalLockEnabled;
    }

    public void setBounceVerticalEnabled(boolean bounceVerticalEnabled) {
        this.bounceVerticalEnabled = bounceVerticalEnabled;
    }

    public void setBounceHorizontalEnabled(boolean bounceHorizontalEnabled) {
        this.bounceHorizontalEnabled = bounceHorizontalEnabled;
    }

    public void setVerticalScrollIndicatorEnabled(boolean verticalScrollIndicatorEnabled) {
        this.verticalScrollIndicatorEnabled = verticalScrollIndicatorEnabled;
    }

    public void setHorizontalScrollIndicatorEnabled(boolean horizontalScrollIndicatorEnabled) {
        this.horizontalScrollIndicatorEnabled = horizontalScrollIndicatorEnabled;
    }

    /**
     * Passing null here undoes the non-null guarantee the constructor gives for cellSize.
     */
    public void setCellSize(JSONObject cellSize) {
        this.cellSize = cellSize;
    }

    public void setCell(JSONObject cell) {
        this.cell = cell;
    }

    public void setHeader(JSONObject header) {
        this.header = header;
    }

    public void setFooter(JSONObject footer) {
        this.footer = footer;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setNavbarComponentId(String navbarComponentId) {
        this.navbarComponentId = navbarComponentId;
    }

    public void setNavbarEditButtonToggleId(String navbarEditButtonToggleId) {
        this.navbarEditButtonToggleId = navbarEditButtonToggleId;
    }

    public void setComparisonKey(String comparisonKey) {
        this.comparisonKey = comparisonKey;
    }
}
