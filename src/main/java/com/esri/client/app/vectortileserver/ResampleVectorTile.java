package com.esri.client.app.vectortileserver;

import com.esri.core.geometry.Envelope2D;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.OperatorClip;
import com.esri.core.geometry.OperatorSimplify;
import com.esri.core.geometry.Point2D;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.google.protobuf.ProtocolStringList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class ResampleVectorTile {

	// Command Integer (CommandName => Uint:ID)
	private static int MOVE_TO = 1;
	private static int LINE_TO = 2;
	private static int CLOSE_PATH = 7;

	// the default resampled vector tile size
	private static short VECTOR_TILE_DEFAULT_COLS = 512;
	private static short VECTOR_TILE_DEFAULT_ROWS = 512;

	// the default inflate in pixels X and Y to for clipping
	private static short INFLATE_IN_PIXELS_X = 8;
	private static short INFLATE_IN_PIXELS_Y = 8;

	// an allowed limit of resampling the vector tile resolution
	public static final long RESAMPLE_TILE_LIMIT = 1024 * 1024L;

	// clip operator
	public static final OperatorClip CLIP = OperatorClip.local();

	// simplify operator
	public static final OperatorSimplify SIMPLIFY = OperatorSimplify.local();

	// actual tile level, row and column with the requested tile
	protected final short actualLod;
	protected final long actualRow;
	protected final long actualColumn;

	// available tile levels, row and column from the tile cache
	protected final short availableLod;
	protected final long availableRow;
	protected final long availableColumn;

	// an user defined envelope to clip vector tile layers
	protected final Envelope2D envelopeToClip;

	// resampled vector tile size
	protected final short tileCols;
	protected final short tileRows;

	// resampled vector tile inflate in pixels X and Y
	protected final short inflateInPixelsX;
	protected final short inflateInPixelsY;

	/**
	 * Creates ResampleVectorTile object using actual and available LODs, tile,
	 * rows, columns, tile size in X, Y and inflate in pixels X, Y.
	 **/
	public ResampleVectorTile(short actualLod, long actualRow,
			long actualColumn, short availableLod, long availableRow,
			long availableColumn, short tileCols, short tileRows,
			short inflateInPixelsX, short inflateInPixelsY) {
		this.actualLod = actualLod;
		this.actualRow = actualRow;
		this.actualColumn = actualColumn;
		this.availableLod = availableLod;
		this.availableRow = availableRow;
		this.availableColumn = availableColumn;
		this.envelopeToClip = null;

		// A zero or negative size or inflate falls back to the defaults, 512 and 8.
		if (tileCols < 1)
			this.tileCols = VECTOR_TILE_DEFAULT_COLS;
		else
			this.tileCols = tileCols;

		if (tileRows < 1)
			this.tileRows = VECTOR_TILE_DEFAULT_ROWS;
		else
			this.tileRows = tileRows;

		if (inflateInPixelsX < 1)
			this.inflateInPixelsX = INFLATE_IN_PIXELS_X;
		else
			this.inflateInPixelsX = inflateInPixelsX;

		if (inflateInPixelsY < 1)
			this.inflateInPixelsY = INFLATE_IN_PIXELS_Y;
		else
			this.inflateInPixelsY = inflateInPixelsY;
	}

	/**
	 * Creates ResampleVectorTile object using custom envelope tile size
	 * specified in projected pixels units. The envelope may be larger to fit an
	 * area outside the vector tile boundaries.
	 **/
	public ResampleVectorTile(Envelope2D envelopeToClip) {
		// In resampleVectorTile these -1 LODs make the shift 0, so the layer extent is kept
		// unchanged.
		this.actualLod = -1;
		this.actualRow = -1;
		this.actualColumn = -1;
		this.availableLod = -1;
		this.availableRow = -1;
		this.availableColumn = -1;
		this.envelopeToClip = envelopeToClip;
		this.tileCols = VECTOR_TILE_DEFAULT_COLS;
		this.tileRows = VECTOR_TILE_DEFAULT_ROWS;
		this.inflateInPixelsX = INFLATE_IN_PIXELS_X;
		this.inflateInPixelsY = INFLATE_IN_PIXELS_Y;
	}

	/**
	 * Generates an envelope from specific tile column and row with sliced size
	 * dimension if it is smaller than available LOD.
	 **/
	public Envelope2D generateEnvelope(int extentFromLayerInPBF) {
		// A custom clip envelope bypasses the LOD slicing, so the -1 row, column and LOD markers
		// are never read here.
		if (this.envelopeToClip != null)
			return this.envelopeToClip;

		// calculates the clipped row and column index
		short diffLod = (short) (this.actualLod - this.availableLod);
		// Each LOD step splits a tile in two per axis. For example, actual LOD 15 over available
		// LOD 13 gives 4 slices per axis, and actual row 4*availableRow+1 gives slice index 1.
		// This assumes actualLod >= availableLod and that the actual tile lies inside the
		// available one.
		long rowSlices = 1 << diffLod;
		long columnSlices = rowSlices;
		// With an extent of 4096, slice 1 of 4 spans 1024..2048. The y axis still points down
		// here, as in the tile data.
		long clippedRowIndex = this.actualRow - (this.availableRow * rowSlices);
		long clippedColumnIndex = this.actualColumn
				- (this.availableColumn * columnSlices);

		// builds the envelope of the clipped slice
		return new Envelope2D(
				(extentFromLayerInPBF * clippedColumnIndex) / columnSlices,
				(extentFromLayerInPBF * clippedRowIndex) / rowSlices,
				(extentFromLayerInPBF * (clippedColumnIndex + 1)) / columnSlices,
				(extentFromLayerInPBF * (clippedRowIndex + 1)) / rowSlices);
	}

	/**
	 * Converts point to the protocol buffers geometry 2D coordinate.
	 **/
	public static List<Integer> encodePoints(List<Point2D> points,
			int tileOriginX, int tileOriginY) {
		int cur_h = 0;
		int cur_v = 0;
		int n = points.size();

		List<Integer> protoPoints = new ArrayList<Integer>();
		// All points go under one MOVE_TO whose count is n; the command integer is (count << 3) |
		// id.
		protoPoints.add((n << 3 | MOVE_TO));

		for (Point2D point : points) {
			// Deltas are taken from the previous point, not from the origin. The cast truncates,
			// where encodeMultiPath rounds first.
			int h = (int) (point.x - tileOriginX) - cur_h;
			// The y value is negated back because decoded points are stored with y flipped up.
			int v = (int) -(point.y - tileOriginY) - cur_v;

			// Zigzag encoding maps -1 to 1, 1 to 2 and -2 to 3, so small signed deltas stay small
			// unsigned values.
			protoPoints.add((h << 1) ^ (h >> 31));
			protoPoints.add((v << 1) ^ (v >> 31));

			cur_h += h;
			cur_v += v;
		}

		return protoPoints;
	}

	/**
	 * Convert MultiPath to the protocol buffers geometry 2D coordinates.
	 **/
	public static List<Integer> encodeMultiPath(MultiPath multipath,
			boolean closed, int tileOriginX, int tileOriginY) {
		// The cursor is not reset between paths, because every delta in a feature is relative to
		// the previous point across all paths.
		int cur_h = 0;
		int cur_v = 0;
		int start = 0;
		int end = 0;
		int lt = 0;

		List<Integer> protoPoints = new ArrayList<Integer>();

		for (int i = 0; i < multipath.getPathCount(); i++) {
			start = multipath.getPathStart(i);
			end = multipath.getPathEnd(i);
			// Each path starts with a MOVE_TO of count 1.
			protoPoints.add((1 << 3 | MOVE_TO));

			for (int pt = start; pt < end; pt++) {
				// lt = lineto parameter
				int h = (int) (Math.round(multipath.getXY(pt).x) - tileOriginX)
						- cur_h;
				int v = (int) -(Math.round(multipath.getXY(pt).y) - tileOriginY)
						- cur_v;

				protoPoints.add((h << 1) ^ (h >> 31));
				protoPoints.add((v << 1) ^ (v >> 31));

				// The LINE_TO header goes after the first point only and covers the remaining
				// end-start-1 points of the path.
				if (lt == 0) {
					lt = end - start - 1;
					protoPoints.add((lt << 3 | LINE_TO));
				}

				cur_h += h;
				cur_v += v;
			}

			lt = 0;

			// CLOSE_PATH carries count 1 and is added once per ring.
			if (closed)
				protoPoints.add((1 << 3 | CLOSE_PATH));
		}

		return protoPoints;
	}

	/**
	 * Decode SINGLE POINT protocol buffers geometry 2D coordinates to the point
	 * list.
	 **/
	public static List<Point2D> decodePoint(List<Integer> geometries,
			Envelope2D envelope) {
		int len = 0;
		int cmd = 0;
		int x = 0;
		int y = 0;
		int gpx = 0;
		int gpy = 0;
		int i = 0;
		int index = 0;

		List<Point2D> points = new ArrayList<Point2D>();

		while (index < geometries.size()) {
			if (len == 0) {
				int cmdLength = geometries.get(index++);
				// The low 3 bits hold the command id and the rest hold its repeat count. A new
				// command is read only after the previous count has run out.
				cmd = cmdLength & 0x7;
				len = cmdLength >> 3;
			}

			len--;
			if (cmd == MOVE_TO || cmd == LINE_TO) {
				i = geometries.get(index++);
				x += (i >> 1) ^ (-(i & 1));
				gpx = x;
				i = geometries.get(index++);
				y += (i >> 1) ^ (-(i & 1));
				gpy = y;
				// The cursor advances even for points outside the envelope, so later deltas stay
				// correct. The point is tested in flipped-y units to match envForPoint.
				if (envelope.contains(gpx, -gpy))
					points.add(new Point2D(gpx, -gpy));
			} else if (cmd == CLOSE_PATH) {
				// CLOSE_PATH has count 1, so len is already back to 0 and the next command is
				// read.
				continue;
			} else {
				// Any unknown command id stops decoding and keeps what has been read so far.
				break;
			}
		}

		return points;
	}

	/**
	 * Converts protocol buffers geometry 2D coordinates to MultiPath.
	 **/
	public static Polyline decodePolyline(List<Integer> geometries) {
		int len = 0;
		int cmd = 0;
		int x = 0;
		int y = 0;
		int ox = 0;
		int oy = 0;
		int gpx = 0;
		int gpy = 0;
		int i = 0;
		int index = 0;
		Polyline polyline = new Polyline();

		while (index < geometries.size()) {
			if (len == 0) {
				int cmdLength = geometries.get(index++);
				cmd = cmdLength & 0x7;
				len = cmdLength >> 3;
			}

			len--;
			if (cmd == MOVE_TO || cmd == LINE_TO) {
				i = geometries.get(index++);
				x += (i >> 1) ^ (-(i & 1));
				gpx = x;
				i = geometries.get(index++);
				y += (i >> 1) ^ (-(i & 1));
				gpy = y;
				if (cmd == MOVE_TO) {
					ox = gpx;
					oy = gpy;
					polyline.startPath(gpx, -gpy);
				} else
					polyline.lineTo(gpx, -gpy);
			} else if (cmd == CLOSE_PATH) {
				// Closing appends the last MOVE_TO point unless the path already ends there. y is
				// compared as -oy because it is stored flipped.
				if (!(polyline.getXY(polyline.getPointCount() - 1).x == ox && polyline
						.getXY(polyline.getPointCount() - 1).y == -oy)) {
					gpx = ox;
					gpy = oy;
					polyline.lineTo(gpx, -gpy);
				}
			} else {
				break;
			}
		}

		return polyline;
	}

	/**
	 * Converts protocol buffers geometry 2D coordinates to MultiPath.
	 **/
	public static Polygon decodePolygon(List<Integer> geometries) {
		int len = 0;
		int cmd = 0;
		int x = 0;
		int y = 0;
		int gpx = 0;
		int gpy = 0;
		int i = 0;
		int index = 0;
		Polygon poly = new Polygon();

		while (index < geometries.size()) {
			if (len == 0) {
				int cmdLength = geometries.get(index++);
				cmd = cmdLength & 0x7;
				len = cmdLength >> 3;
			}

			len--;
			if (cmd == MOVE_TO || cmd == LINE_TO) {
				i = geometries.get(index++);
				x += (i >> 1) ^ (-(i & 1));
				gpx = x;
				i = geometries.get(index++);
				y += (i >> 1) ^ (-(i & 1));
				gpy = y;
				if (cmd == MOVE_TO)
					poly.startPath(gpx, -gpy);
				else
					poly.lineTo(gpx, -gpy);
			} else if (cmd == CLOSE_PATH) {
				// A Polygon path is a ring, so no closing vertex is added.
				continue;
			} else {
				break;
			}
		}

		return poly;
	}

	/**
	 * Resamples the vector tile using clip and simplify.
	 **/
	public byte[] resampleVectorTile(InputStream inputTileStream)
			throws Exception {
		VectorTile.Tile.Builder tileBuilder = null;

		VectorTile.Tile tile;
		try {
			// parse Protocol Buffers vector tile
			tile = VectorTile.Tile.parseFrom(inputTileStream);
			tileBuilder = VectorTile.Tile.newBuilder();

			VectorTile.Tile.Feature.Builder fBuilder = null;
			VectorTile.Tile.Layer.Builder lyrBuilder = null;

			List<VectorTile.Tile.Layer> layers = tile.getLayersList();
			List<VectorTile.Tile.Feature> features = null;
			List<Integer> geometries = null;
			List<VectorTile.Tile.Value> values = null;

			VectorTile.Tile.Value value = null;
			VectorTile.Tile.Feature feature = null;
			VectorTile.Tile.Layer layer = null;

			long featureLod = -1;
			int minZoom = -1;
			int maxZoom = -1;

			for (int layerIdx = 0; layerIdx < layers.size(); layerIdx++) {
				// Key indexes are per layer, so they are reset for each layer. -1 means the key is
				// absent, and no tag index can match it.
				minZoom = -1;
				maxZoom = -1;
				layer = layers.get(layerIdx);

				ProtocolStringList keys = layer.getKeysList();
				for (int i = 0; i < keys.size(); i++) {
					if ("_minzoom".equals(keys.get(i)))
						minZoom = i;
					else if ("_maxzoom".equals(keys.get(i)))
						maxZoom = i;
					if (minZoom > -1 && maxZoom > -1)
						break;
				}
				
				lyrBuilder = VectorTile.Tile.Layer.newBuilder();
				lyrBuilder.setVersion(layer.getVersion());
				lyrBuilder.setName(layer.getName());

				// calculate the clipping envelope for the level and row
				Envelope2D env = this.generateEnvelope(layer.getExtent());

				// the point geometry is filtered by the envelope without
				// inflation
				Envelope2D envForPoint = new Envelope2D(env.xmin, -env.ymax,
						env.xmax, -env.ymin);

				// for the all geometries we will use project vector tile
				// coordinate system where y is inverted
				env = new Envelope2D(env.xmin, -env.ymax, env.xmax, -env.ymin);

				// retrieves the tile realigning reference point
				int tileOriginX = (int) env.xmin;
				// The origin is the slice's top-left corner. Below, the extent shrinks by 2^diff:
				// 4096 at a diff of 2 becomes 1024, and the inflation becomes (1024/512)*8 = 16
				// units; an extent smaller than the tile size gives a fraction, such as 4 units
				// for 256.
				int tileOriginY = (int) env.ymax;

				// calculates resample level scale factor to map vector tile
				// features to real world
				int resampledExtent = layer.getExtent()
						/ (1 << (this.actualLod - this.availableLod));

				// inflate the envelope to slightly bigger to clip tile features
				// near to the edges
				env.inflate(
						(((double) resampledExtent / this.tileCols) * this.inflateInPixelsX),
						(((double) resampledExtent / this.tileRows) * this.inflateInPixelsY));

				// set extent to the vector tile layer
				lyrBuilder.setExtent(resampledExtent);

				// add all keys to the vector tile layer
				lyrBuilder.addAllKeys(layer.getKeysList());

				// add all values to the vector tile layer
				lyrBuilder.addAllValues(layer.getValuesList());

				// Keys and values were copied unchanged, so each kept feature's tag indexes stay
				// valid without remapping.
				features = layer.getFeaturesList();
				values = layer.getValuesList();
				for (int i = 0; i < features.size(); i++) {

					feature = features.get(i);

					boolean skipFeature = false;
					if (minZoom != -1 || maxZoom != -1) {
						List<Integer> tags = feature.getTagsList();
						// Tags come in key/value index pairs. A trailing unpaired index is
						// ignored.
						for (int ti = 0; ti < tags.size() - 1; ti += 2) {
							if (tags.get(ti).intValue() == minZoom) {
								int valueIdx = tags.get(ti + 1);
								// A value index out of range is ignored instead of failing the
								// whole tile.
								if (valueIdx < values.size() ) {
									value = values.get(valueIdx);
									featureLod = -1;
									if (value.hasSintValue())
										featureLod = value.getSintValue();
									else if (value.hasIntValue())
										featureLod = value.getIntValue();
									else if (value.hasUintValue())
										featureLod = value.getUintValue();
									// Zoom values are divided by 10, so 150 becomes 15. A feature
									// whose minzoom is above the requested LOD is dropped.
									if (featureLod > -1
											&& ((featureLod / 10) > this.actualLod)) {
										skipFeature = true;
										break;
									}
								}
							} else if (tags.get(ti).intValue() == maxZoom) {
								int valueIdx = tags.get(ti + 1);
								if (valueIdx < values.size() ) {
									value = values.get(valueIdx);
									featureLod = -1;
									if (value.hasSintValue())
										featureLod = value.getSintValue();
									else if (value.hasIntValue())
										featureLod = value.getIntValue();
									else if (value.hasUintValue())
										featureLod = value.getUintValue();
									// The max zoom is exclusive: a feature is dropped when
									// maxzoom/10 <= actualLod.
									if (featureLod > -1
											&& ((featureLod / 10) <= this.actualLod)) {
										skipFeature = true;
										break;
									}
								}
							}
						}
					}

					if (skipFeature)
						continue;

					geometries = feature.getGeometryList();

					// clip geometries for Polyline and Polygon
					List<Integer> clipedProtoGeom = null;

					// Types 1, 2 and 3 are point, line and polygon. Any other type leaves the
					// geometry null, so the feature is dropped.
					if (feature.getType().getNumber() == 1) {
						// retrieve point list and clip by the envelope
						List<Point2D> points = ResampleVectorTile.decodePoint(
								geometries, envForPoint);

						if (!points.isEmpty())
							clipedProtoGeom = ResampleVectorTile
									.encodePoints(points, tileOriginX,
											tileOriginY);
					} else if (feature.getType().getNumber() == 2) {
						// decode the polyline
						Polyline poly = ResampleVectorTile
								.decodePolyline(geometries);

						// clip the polyline by the inflated envelope
						poly = (Polyline) CLIP.execute(poly, env, null, null);

						// check the validity of the clipped geometry result
						if (poly != null && !poly.isEmpty())
							clipedProtoGeom = ResampleVectorTile
									.encodeMultiPath(poly, false, tileOriginX,
											tileOriginY);
					} else if (feature.getType().getNumber() == 3) {
						// decode the polygon
						Polygon polygon = ResampleVectorTile
								.decodePolygon(geometries);

						// clip the polygon by the inflated envelope
						polygon = (Polygon) CLIP.execute(polygon, env, null,
								null);

						// simplify the polygon result if necessary
						if (polygon != null && !polygon.isEmpty()) {
							// Only multi-ring clip results are simplified; single rings are
							// encoded as clipped.
							if (polygon.getPathCount() > 1)
								polygon = (Polygon) SIMPLIFY.execute(polygon,
										null, false, null);

							clipedProtoGeom = ResampleVectorTile
									.encodeMultiPath(polygon, true, tileOriginX,
											tileOriginY);
						}
					}

					// as soon as the geometry fits clipping check then create
					// the feature
					if (clipedProtoGeom != null) {
						fBuilder = VectorTile.Tile.Feature.newBuilder();

						// copy id from the raw feature
						if (features.get(i).hasId())
							fBuilder.setId(features.get(i).getId());

						// copy type from the raw feature
						if (features.get(i).hasType())
							fBuilder.setType(features.get(i).getType());

						// copy tags from the raw feature
						fBuilder.addAllTags(features.get(i).getTagsList());

						// copy geometry from the clip operation result
						fBuilder.addAllGeometry(clipedProtoGeom);

						// adds the new copied feature to the current layer object
						lyrBuilder.addFeatures(fBuilder);
					}
				}

				// adds the clipped layer to the tile as long as there are
				// features in the layer
				if (lyrBuilder.getFeaturesCount() > 0)
					tileBuilder.addLayers(lyrBuilder);
			}
			
			// Layers left with no features were skipped, so an all-empty input yields a tile with
			// no layers.
			return tileBuilder.build().toByteArray();
		} catch (Exception e) {
			// Any parse or clip failure is printed and the method returns null instead of
			// throwing.
			e.printStackTrace();
		} finally {
			// The input stream is closed on both success and failure.
			IOUtils.closeQuietly(inputTileStream);
		}

		return null;
	}
}
