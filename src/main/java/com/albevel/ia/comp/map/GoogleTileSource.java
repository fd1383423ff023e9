/*
 * Holds one shared osmdroid tile source for Google's hybrid satellite-plus-roads layer, with zoom
 * 0 to 19, 256-pixel tiles and four mirror hosts.
 */
package com.albevel.ia.comp.map;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.MapTileIndex;

// 谷歌中国混合图层（卫星+路网，GCJ-02）
public class GoogleTileSource {
    public static final OnlineTileSourceBase googleHybrid = new XYTileSource("Google-Hybrid", 0, 19, 256, ".png",
            new String[]{"http://mt0.google.cn", "http://mt1.google.cn", "http://mt2.google.cn", "http://mt3.google.cn"}) {
        @Override
        public String getTileURLString(long pMapTileIndex) {
            // osmdroid supplies the base host. x, y and zoom are unpacked from the packed tile
            // index into the query.
            return getBaseUrl() + "/vt/lyrs=y&hl=zh-CN&gl=CN&x=" + MapTileIndex.getX(pMapTileIndex)
                    + "&y=" + MapTileIndex.getY(pMapTileIndex) + "&z=" + MapTileIndex.getZoom(pMapTileIndex);
        }
    };

    public static ITileSource getGoogleHybrid() {
        return googleHybrid;
    }
}
