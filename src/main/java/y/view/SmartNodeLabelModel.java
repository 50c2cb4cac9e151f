/*
 * Places a node label by a parameter that ties one point of the label's axis-aligned bounding box
 * to one point of the node's box, adds an absolute offset, and keeps the label's up vector.
 * getLabelPlacement turns a ModelParameter into an oriented rectangle. createModelParameter and
 * createAlignedModelParameter work the other way: they derive ratios and offsets from a label's
 * current bounds, so that placing the label again gives back those bounds. The candidate list and
 * the discrete position factory build fixed parameters from the distance field. That value is
 * copied into each parameter when it is built, so a later setDistance leaves existing parameters
 * unchanged.
 */
package y.view;

import java.util.ArrayList;
import java.util.List;

import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.NodeLabelCandidate;
import y.layout.NodeLabelLayout;
import y.layout.NodeLabelModel;
import y.layout.NodeLayout;

/**
 * Every parameter this model reads must be a ModelParameter, because getLabelPlacement casts
 * without checking and any other object fails with a ClassCastException.
 */
public class SmartNodeLabelModel implements NodeLabelModel {

	
	/**
	 * POSITION_* codes are taken by createDiscreteModelParameter. The compass names (EAST to
	 * SOUTH_WEST) put the label outside the node, distance away from its border. CENTER and LEFT
	 * to BOTTOM_RIGHT keep it inside, with LEFT to BOTTOM_RIGHT set in from the border by
	 * distance.
	 */
	public static final int POSITION_CENTER = 0;
	
	
	public static final int POSITION_LEFT = 1;
	
	
	public static final int POSITION_RIGHT = 2;
	
	
	public static final int POSITION_TOP = 3;
	
	
	public static final int POSITION_TOP_LEFT = 4;
	
	
	public static final int POSITION_TOP_RIGHT = 5;
	
	
	public static final int POSITION_BOTTOM = 6;
	
	
	public static final int POSITION_BOTTOM_LEFT = 7;
	
	
	public static final int POSITION_BOTTOM_RIGHT = 8;
	
	
	public static final int POSITION_EAST = 9;
	
	
	public static final int POSITION_WEST = 10;
	
	
	public static final int POSITION_NORTH = 11;
	
	
	public static final int POSITION_NORTH_EAST = 12;
	
	
	public static final int POSITION_NORTH_WEST = 13;
	
	
	public static final int POSITION_SOUTH = 14;
	
	
	public static final int POSITION_SOUTH_EAST = 15;
	
	
	public static final int POSITION_SOUTH_WEST = 16;
	
	
	/**
	 * ALIGNMENT_* codes choose the node border that createAlignedModelParameter anchors to. TOP
	 * and BOTTOM set only the vertical axis, LEFT and RIGHT only the horizontal one, and the
	 * corner codes set both.
	 */
	public static final int ALIGNMENT_TOP = 0;
	
	
	public static final int ALIGNMENT_BOTTOM = 1;
	
	
	public static final int ALIGNMENT_LEFT = 2;
	
	
	public static final int ALIGNMENT_RIGHT = 3;
	
	
	public static final int ALIGNMENT_TOP_LEFT = 4;

	
	public static final int ALIGNMENT_TOP_RIGHT = 5;
	
	
	public static final int ALIGNMENT_BOTTOM_LEFT = 6;
	
	
	public static final int ALIGNMENT_BOTTOM_RIGHT = 7;
	
	
	/**
	 * Gap, in the node's coordinate units, between label and node border. It is used when building
	 * candidates and discrete positions, and when createModelParameter snaps a label that sits
	 * exactly this far inside a border.
	 */
	private double distance;
	
	
	public SmartNodeLabelModel() {
		this(4.0d);
	}

	
	public SmartNodeLabelModel(double distance) {
		this.distance = distance;
	}

	
	/**
	 * The center x becomes owner.x + width*(0.5 + nodeRatioX) - boxWidth*labelRatioX + offsetX,
	 * because halfWidth and the trailing half-width cancel; y works the same way. For east with
	 * distance 4, a node at x 0 with width 100 and a 40 wide box, center x is 100 + 20 + 4 = 124,
	 * so the box starts 4 to the right of the node.
	 */
	public OrientedRectangle getLabelPlacement(
		YDimension labelSize,
		NodeLayout owner,
		Object parameter) {
		ModelParameter mp = (ModelParameter) parameter;
		// create a rect
		OrientedRectangle result =
			new OrientedRectangle(new YPoint(0, 0), labelSize);
		// set the rotation
		result.setUpVector(mp.getUpX(), mp.getUpY());
		// bounding box of the rotated label
		YRectangle aabRect = result.getBoundingBox();
		// The ratios refer to this axis-aligned box, not to the oriented rectangle, so a rotated
		// label is measured by its outer extent.
		double halfWidth = aabRect.getWidth() * .5d;
		double halfHeight = aabRect.getHeight() * .5d;
		// calculate position out of parameters
		result.setCenter(
			((owner.getX() + (owner.getWidth() * .5d))
				+ (owner.getWidth() * mp.nodeRatioX)
				- (aabRect.getWidth() * mp.labelRatioX) + mp.offsetX - halfWidth
				+ (aabRect.getWidth() * .5d)),
			((owner.getY() + (owner.getHeight() * .5d))
				+ (owner.getHeight() * mp.nodeRatioY)
				- (aabRect.getHeight() * mp.labelRatioY) + mp.offsetY - halfHeight
				+ (aabRect.getHeight() * .5d)));
		return result;
	}

	
	/**
	 * With NodeRealizer.flowFlag false, builds one candidate for each entry of
	 * createCandidateParameters, in that list's order. Each is placed by getLabelPlacement with
	 * the label's current size and up vector, so candidates differ only in position.
	 */
	public YList getLabelCandidates(
		NodeLabelLayout label,
		NodeLayout nodeLayout) {
		
		boolean flowFlag = NodeRealizer.flowFlag;
		YList list = new YList();
		OrientedRectangle ownerRect = label.getOrientedBox();
		// The size of the oriented box is its unrotated size; getLabelPlacement applies the up
		// vector again before measuring the bounding box.
		YDimension labelSize = ownerRect.getSize();
		List candidateParameter =
			createCandidateParameters(ownerRect.getUpX(), ownerRect.getUpY());
		int i = 0;
		while (i < candidateParameter.size()) {
			ModelParameter parameter =
				(ModelParameter) candidateParameter.get(i);
			OrientedRectangle rect =
				getLabelPlacement(labelSize, nodeLayout, parameter);
			if(flowFlag){
				return list;
			}
			list.add(new NodeLabelCandidate(rect, parameter, label, false));
			i++;
			if(flowFlag){
				break;
			}
		}
		return list;
	}

	
	/**
	 * Inverts getLabelPlacement. For each axis it chooses anchors from where the label's box lies
	 * relative to the node, then solves for the ratio or offset that puts the box back where it
	 * is. Bounds flagged by SmartEdgeLabelModel.hasNaNBounds are rejected before any arithmetic.
	 * With NodeRealizer.flowFlag false, the first matching case in each labeled block wins through
	 * break.
	 */
	public Object createModelParameter(
		OrientedRectangle rect,
		NodeLayout owner) {
		boolean flowFlag = NodeRealizer.flowFlag;
		if (SmartEdgeLabelModel.hasNaNBounds(rect)) {
			throw new IllegalArgumentException(
				"Invalid label bounds: " + rect);
		}
		YRectangle labelBoundingBox = rect.getBoundingBox();
		YRectangle ownerRect =
			new YRectangle(
				owner.getX(),
				owner.getY(),
				owner.getWidth(),
				owner.getHeight());

		double labelRatioX, nodeRatioX, labelX, labelWidth, offsetX, nodeX, nodeWidth;
		double labelRatioY, nodeRatioY, labelY, labelHeight, offsetY, nodeY, nodeHeight;
		labelX = labelBoundingBox.getX();
		labelWidth = labelBoundingBox.getWidth();
		nodeX = ownerRect.getX();
		nodeWidth = ownerRect.getWidth();
		// Cases are tested in order: wholly left, wholly right, spanning the node, crossing the
		// left border, crossing the right border, and finally lying inside.
		horizontalPart: {
			boolean horizontalLeft, horizontalRight;
			// check whether the label is completely left of the node
			if (labelX + labelWidth < nodeX) {
				// just align label at its right side with the node's left side
				labelRatioX = .5d;
				nodeRatioX = -.5d;
				// The offset is the negative gap. A box at x -50 with width 30 beside a node at 0
				// gives -20, and placement puts its center at 0 - 15 - 20 = -35, which is the box
				// from -50 to -20.
				offsetX = labelX + labelWidth - nodeX;
				if(!flowFlag){
					break horizontalPart;
				}
			}
			// check whether the label is completely right of the node
			if (labelX > nodeX + nodeWidth) {
				// just align label at its left side with the node's right side
				labelRatioX = -.5d;
				nodeRatioX = .5d;
				offsetX = labelX - (nodeX + nodeWidth);
				if(!flowFlag){
					break horizontalPart;
				}
			}

			// check whether the label spans the whole node
			if (labelX < nodeX && labelX + labelWidth > nodeX + nodeWidth) {
				labelRatioX = 0d;
				// Since labelRatioX is 0, this is the box center's distance from the node center
				// as a fraction of node width. A 200 wide box centered on a 100 wide node at 0
				// gives (50 - 0)/100 - 0.5 = 0.
				nodeRatioX =
					(labelX + labelWidth * (.5d + labelRatioX) - nodeX) / nodeWidth - .5d;
				offsetX = 0d;
				if(!flowFlag){
					break horizontalPart;
				}
			}

			// evaluate the horizontal alignment
			if (labelX < nodeX) {
				// Anchors the node's left border to the label point where that border crosses it.
				// A box at -10 with width 40 on a node at 0 gives 10/40 - 0.5 = -0.25, and
				// placement then puts its center at 0 + 0.25*40 = 10, which is unchanged.
				labelRatioX = (nodeX - labelX) / labelWidth  - .5d;
				nodeRatioX = -.5d;
				offsetX = 0;
				if(!flowFlag){
					break horizontalPart;
				}
			}
			if (labelX + labelWidth > nodeX + nodeWidth) {
				// Same solution for a box that crosses the node's right border, with the crossing
				// point measured from the box's left edge.
				labelRatioX = ((nodeX + nodeWidth) - labelX) / labelWidth - .5d;
				nodeRatioX = .5d;
				offsetX = 0;
				if(!flowFlag){
					break horizontalPart;
				}
			}

			// Reached only when the box lies within the node horizontally. The 0.33 and 0.66 cut
			// points split the node into thirds that decide which label edge becomes the anchor.
			double leftSlice = nodeX + nodeWidth * .33d;
			double rightSlice = nodeX + nodeWidth * .66d;
			// the left third of the node is handled as the left side
			// and the right third of the node as the right side
			horizontalLeft = labelX < leftSlice;
			horizontalRight = labelX + labelWidth > rightSlice;
			horizontalRatio: {
				// A box touching the node's left edge, or starting in the left third without
				// ending in the right third, is anchored by its left edge. The mirror condition
				// anchors by the right edge, and a box matching both or neither is centered. With
				// the flag false, a left match skips the right test.
				if ((horizontalLeft && !horizontalRight) || labelX == nodeX) {
					labelRatioX =  -.5d;
					if(!flowFlag){
						break horizontalRatio;
					}
				}
				if ((horizontalRight && !horizontalLeft)
					|| labelX + labelWidth == nodeX + nodeWidth) {
					labelRatioX =  .5d;
					if(flowFlag){
						labelRatioX = 0d;
					}
				} else {
					// otherwise the label is centered
					labelRatioX = 0d;
				}
			}

			// node ratio that keeps the label at its current position
			nodeRatioX =
				(labelX + labelWidth * (.5d + labelRatioX) - nodeX) / nodeWidth - .5d;
			
			// snap to the model's distance from the node's borders
			if(labelX - distance == nodeX){
				// nodeRatioX above keeps the chosen edge fixed: node 0..100 with a box at 10 and
				// width 20 is left-anchored and gets 10/100 - 0.5 = -0.4. Only a box whose left
				// edge lies exactly distance inside the node, by exact floating-point equality,
				// switches to the inset form used by POSITION_LEFT.
				labelRatioX = -.5d;
				nodeRatioX = -.5d;
				offsetX = distance;
				if(!flowFlag){
					break horizontalPart;
				}	
			}
			// Mirror snap for the right border, matching POSITION_RIGHT. A box that is not snapped
			// ends with offset 0 and relies on the ratios alone.
			if (labelX + labelWidth + distance == nodeX + nodeWidth) {
				labelRatioX = .5d;
				nodeRatioX = .5d;
				offsetX = -distance;
				if(flowFlag){
					offsetX = 0;
				}
			} else {
				offsetX = 0;
			}
		}
		labelY = labelBoundingBox.getY();
		labelHeight = labelBoundingBox.getHeight();
		nodeY = ownerRect.getY();
		nodeHeight = ownerRect.getHeight();
		// Same cases and order as the horizontal block, with above and below in place of left and
		// right, and the top and bottom thirds deciding the anchor edge.
		verticalPart: {
			boolean verticalTop, verticalBottom;
			// check whether the label is completely above the node
			if (labelY + labelHeight < nodeY) {
				// just align label at its bottom side with the node's top side
				labelRatioY = .5d;
				nodeRatioY = -.5d;
				offsetY = labelY + labelHeight - nodeY;
				if(!flowFlag){
					break verticalPart;
				}
			}
			// check whether the label is completely below the node
			if (labelY > nodeY + nodeHeight) {
				// just align label at its top side with the node's bottom side
				labelRatioY = -.5d;
				nodeRatioY = .5d;
				offsetY = labelY - (nodeY + nodeHeight);
				if(!flowFlag){
					break verticalPart;
				}
			}

			// check whether the label spans the whole node
			if (labelY < nodeY && labelY + labelHeight > nodeY + nodeHeight) {
				labelRatioY = 0d;
				nodeRatioY =
					(labelY + labelHeight * (.5d + labelRatioY) - nodeY) / nodeHeight - .5d;
				offsetY = 0d;
				if(!flowFlag){
					break verticalPart;
				}
			}

			// evaluate the vertical alignment
			if (labelY < nodeY) {
				// Like the horizontal case, a box at y -10 with height 40 on a node at 0 gives
				// -0.25 and keeps its center at 10.
				labelRatioY = (nodeY - labelY) / labelHeight - .5d;
				nodeRatioY = -.5d;
				offsetY = 0;
				if(!flowFlag){
					break verticalPart;
				}
			}
			if (labelY + labelHeight > nodeY + nodeHeight) {
				labelRatioY = (nodeY + nodeHeight - labelY) / labelHeight - .5d;
				nodeRatioY = .5d;
				offsetY = 0;
				if(!flowFlag){
					break verticalPart;
				}
			}
			double topSlice = nodeY + nodeHeight * .33d;
			double bottomSlice = nodeY + nodeHeight * .66d;

			verticalTop = labelY < topSlice;
			verticalBottom = labelY + labelHeight > bottomSlice;

			verticalRatio: {
				if ((verticalTop && !verticalBottom) || labelY == nodeY) {
					labelRatioY = -.5d;
					if(!flowFlag){
						break verticalRatio;
					}
				}
				if ((verticalBottom && !verticalTop)
					|| labelY + labelHeight == nodeY + nodeHeight) {
					labelRatioY = .5d;
					if(flowFlag){
						labelRatioY = 0d;
					}
				} else {
					labelRatioY = 0d;
				}
			}
			nodeRatioY =
				(labelY + labelHeight * (.5d + labelRatioY) - nodeY) / nodeHeight - .5d;

			// Same exact-equality snap; a box whose top is exactly distance below the node's top
			// matches POSITION_TOP.
			if(labelY - distance == nodeY){
				labelRatioY = -.5d;
				nodeRatioY = -.5d;
				offsetY = distance;
				if(!flowFlag){
					break verticalPart;
				}	
			}
			if (labelY + labelHeight + distance == nodeY + nodeHeight) {
				labelRatioY = .5d;
				nodeRatioY = .5d;
				offsetY = -distance;
				if(flowFlag){
					offsetY = 0;
				}
			} else {
				offsetY = 0;
			}
		}

		// The up vector is copied from the given rectangle, so the label's rotation survives the
		// round trip through getLabelPlacement.
		return new ModelParameter(
			nodeRatioX,
			nodeRatioY,
			labelRatioX,
			labelRatioY,
			offsetX,
			offsetY,
			rect.getUpX(),
			rect.getUpY());
	}

	
	public double getDistance() {
		return distance;
	}

	
	/**
	 * Affects only parameters built afterwards and the snapping done by later createModelParameter
	 * calls.
	 */
	public void setDistance(double distance) {
		this.distance = distance;
	}

	
	/**
	 * Returns 17 parameters in a fixed order: eight outside positions around the node, the center,
	 * then eight inside positions set in by distance. All of them carry the caller's up vector.
	 */
	private List createCandidateParameters(double upX, double upY) {
		ArrayList params = new ArrayList();
		// north
		params.add(new ModelParameter(0, -.5, 0, .5, 0, -distance, upX, upY));
		// north_west
		params.add(
			new ModelParameter(
				-.5,
				-.5,
				.5,
				.5,
				-distance,
				-distance,
				upX,
				upY));
		// north_east
		params.add(
			new ModelParameter(.5, -.5, -.5, .5, distance, -distance, upX, upY));
		// east
		params.add(new ModelParameter(.5, 0, -.5, 0, distance, 0, upX, upY));
		// west
		params.add(new ModelParameter(-.5, 0, .5, 0, -distance, 0, upX, upY));
		// south
		params.add(new ModelParameter(0, .5, 0, -.5, 0, distance, upX, upY));
		// south_west
		params.add(
			new ModelParameter(-.5, .5, .5, -.5, -distance, distance, upX, upY));
		// south_east
		params.add(
			new ModelParameter(.5, .5, -.5, -.5, distance, distance, upX, upY));

		// center
		params.add(new ModelParameter(0d, 0d, 0d, 0d, 0d, 0d, upX, upY));

		// bottom
		params.add(new ModelParameter(0, .5, 0, .5, 0, -distance, upX, upY));
		// top
		params.add(new ModelParameter(0, -.5, 0, -.5, 0, distance, upX, upY));
		// left
		params.add(new ModelParameter(-.5, 0, -.5, 0, distance, 0, upX, upY));
		// right
		params.add(new ModelParameter(.5, 0, .5, 0, -distance, 0, upX, upY));
		// top_left
		params.add(
			new ModelParameter(
				-.5,
				-.5,
				-.5,
				-.5,
				distance,
				distance,
				upX,
				upY));
		// top_right
		params.add(
			new ModelParameter(.5, -.5, .5, -.5, -distance, distance, upX, upY));
		// bottom_left
		params.add(
			new ModelParameter(
				-.5,
				.5,
				-.5,
				.5,
				distance,
				-distance,
				upX,
				upY));
		// bottom_right
		params.add(
			new ModelParameter(.5, .5, .5, .5, -distance, -distance, upX, upY));

		return params;
	}

	
	/**
	 * Centered on the node, with the up vector (0, -1) that createDiscreteModelParameter also
	 * uses.
	 */
	public Object getDefaultParameter() {
		return new ModelParameter(0d, 0d, 0d, 0d, 0d, 0d, 0d, -1d);
	}

	
	/**
	 * Values are stored unchecked, so ratios outside -0.5..0.5 put the anchor beyond the node's or
	 * label's box.
	 */
	public Object createSpecificModelParameter(
		double nodeRatioX,
		double nodeRatioY,
		double labelRatioX,
		double labelRatioY,
		double offsetX,
		double offsetY,
		double upX,
		double upY) {
		return new ModelParameter(
			nodeRatioX,
			nodeRatioY,
			labelRatioX,
			labelRatioY,
			offsetX,
			offsetY,
			upX,
			upY);
	}

	
	public Object createDiscreteModelParameter(int position) {
		return createPositionParameter(position, 0d, -1d);
	}

	
	/**
	 * Each case matches the entry of the same name in createCandidateParameters. Any code not
	 * listed, including out-of-range values, gives the centered parameter.
	 */
	private Object createPositionParameter(
		int pos,
		double upX,
		double upY) {
		switch (pos) {
			case POSITION_CENTER : // center
				return new ModelParameter(0d, 0d, 0d, 0d, 0d, 0d, upX, upY);
			case POSITION_EAST : // east
				return new ModelParameter(
					.5,
					0d,
					-.5,
					0d,
					distance,
					0d,
					upX,
					upY);
			case POSITION_WEST : // west
				return new ModelParameter(
					-.5,
					0d,
					.5,
					0d,
					-distance,
					0d,
					upX,
					upY);
			case POSITION_NORTH : // north
				return new ModelParameter(
					0d,
					-.5,
					0d,
					.5,
					0d,
					-distance,
					upX,
					upY);
			case POSITION_NORTH_EAST : // northeast
				return new ModelParameter(
					.5,
					-.5,
					-.5,
					.5,
					distance,
					-distance,
					upX,
					upY);
			case POSITION_NORTH_WEST : // northwest
				return new ModelParameter(
					-.5,
					-.5,
					.5,
					.5,
					-distance,
					-distance,
					upX,
					upY);
			case POSITION_SOUTH: // south
				return new ModelParameter(
					0d,
					.5,
					0d,
					-.5,
					0d,
					distance,
					upX,
					upY);
			case POSITION_SOUTH_EAST : // southeast
				return new ModelParameter(
					.5,
					.5,
					-.5,
					-.5,
					distance,
					distance,
					upX,
					upY);
			case POSITION_SOUTH_WEST : // southwest
				return new ModelParameter(
					-.5,
					.5,
					.5,
					-.5,
					-distance,
					distance,
					upX,
					upY);
			// Inside positions tie a label edge to the same node border and move it inward. TOP
			// puts the box's top edge distance below the node's top.
			case POSITION_TOP :
				return new ModelParameter(0d, -.5, 0d, -.5, 0d, distance, upX, upY);
			case POSITION_TOP_LEFT :
				return new ModelParameter(-.5, -.5, -.5, -.5, distance, distance, upX, upY);
			case POSITION_TOP_RIGHT :
				return new ModelParameter(.5, -.5, .5, -.5, -distance, distance, upX, upY);
			case POSITION_BOTTOM :
				return new ModelParameter(0d, .5, 0d, .5, 0d, -distance, upX, upY);
			case POSITION_BOTTOM_LEFT :
				return new ModelParameter(-.5, .5, -.5, .5, distance, -distance, upX, upY);
			case POSITION_BOTTOM_RIGHT :
				return new ModelParameter(.5, .5, .5, .5, -distance, -distance, upX, upY);
			case POSITION_LEFT :
				return new ModelParameter(-.5, 0d, -.5, 0d, distance, 0d, upX, upY);
			case POSITION_RIGHT :
				return new ModelParameter(.5, 0d, .5, 0d, -distance, 0d, upX, upY);
			default :
				return new ModelParameter(0d, 0d, 0d, 0d, 0d, 0d, upX, upY);
		}
	}



	
	/**
	 * Starts from createModelParameter's result, which also performs its bounds check, and
	 * replaces only the axes that the alignment names. An axis that is not named keeps mp1's
	 * values.
	 */
	public Object createAlignedModelParameter(
		OrientedRectangle label,
		NodeLayout owner,
		int alignment) {
		boolean flowFlag = NodeRealizer.flowFlag;
		ModelParameter mp1 =
			(ModelParameter) createModelParameter(label, owner);
		double labelRatioX, nodeRatioX, labelX, labelWidth, offsetX, nodeX, nodeWidth;
		double labelRatioY, nodeRatioY, labelY, labelHeight, offsetY, nodeY, nodeHeight;
		YRectangle boundingBox = label.getBoundingBox();

		// labelWidth and nodeWidth hold the right borders here
		labelX = boundingBox.getX();
		labelWidth = labelX + boundingBox.getWidth();

		nodeX = owner.getX();
		nodeWidth = owner.getX() + owner.getWidth();
		horizontal : {
			// left align
			if ((alignment == ALIGNMENT_LEFT)
				|| (alignment == ALIGNMENT_TOP_LEFT)
				|| (alignment == ALIGNMENT_BOTTOM_LEFT)) {
				nodeRatioX = -.5d;
				// Left alignment anchors to the node's left border. A box wholly left of it uses
				// its right edge with a negative offset, a box starting right of it uses its left
				// edge with a positive offset, and a crossing box gets the crossing-point ratio.
				if (labelWidth < nodeX) { // completely at left
					labelRatioX = .5d;	
					offsetX =(labelWidth - nodeX);
					if(!flowFlag){
						break horizontal;
					}
				}
				if (labelX > nodeX) {
					labelRatioX = -.5d;
					offsetX = labelX - nodeX;
					if(!flowFlag){
						break horizontal;
					}
				}
				labelRatioX =(nodeX - labelX)	/ boundingBox.getWidth() - .5d;	
				offsetX = 0;
				if(!flowFlag){
					break horizontal;
				}
			}
			// right align
			if ((alignment == ALIGNMENT_RIGHT)
				|| (alignment == ALIGNMENT_TOP_RIGHT)
				|| (alignment == ALIGNMENT_BOTTOM_RIGHT)) {
				nodeRatioX = .5d;
				// A box whose right edge is left of the node's right border, even one inside the
				// node, is anchored by that edge. Node 0..100 with a box from 60 to 90 gives
				// offset -10 and center 100 - 15 - 10 = 75.
				if (labelWidth < nodeWidth) {
					labelRatioX = .5d;
					offsetX = labelWidth- nodeWidth;
					if(!flowFlag){
						break horizontal;
					}
				}
				if (labelX > nodeWidth) {
					labelRatioX = -.5d;
					offsetX = labelX - nodeWidth;
					if(!flowFlag){
						break horizontal;
					}
				}

				labelRatioX = (nodeWidth - labelX) / boundingBox.getWidth() - .5d;				
				offsetX = 0;
				if(flowFlag){
					nodeRatioX = mp1.getNodeRatioX();
					labelRatioX = mp1.getLabelRatioX();
					offsetX = mp1.getOffsetX();
				}
			} else {
				// ALIGNMENT_TOP and ALIGNMENT_BOTTOM keep the horizontal values that
				// createModelParameter derived.
				nodeRatioX = mp1.getNodeRatioX();
				labelRatioX = mp1.getLabelRatioX();
				offsetX = mp1.getOffsetX();
			}
		}
		// labelHeight and nodeHeight hold the bottom borders here
		labelY = boundingBox.getY();
		labelHeight = boundingBox.getY() + boundingBox.getHeight();
		nodeY = owner.getY();
		nodeHeight = owner.getY() + owner.getHeight();
		vertical : {
			// top align
			if ((alignment == ALIGNMENT_TOP)
				|| (alignment == ALIGNMENT_TOP_LEFT)
				|| (alignment == ALIGNMENT_TOP_RIGHT)) {
				// Mirrors left alignment, with the node's top border as the anchor and the box's
				// bottom edge used when it lies wholly above.
				nodeRatioY = -.5d;
				if (labelHeight < nodeY) { // completely above
					labelRatioY = .5d;		
					offsetY = (labelHeight - nodeY);
					if(!flowFlag){
						break vertical;
					}
				}
				if (labelY > nodeY) {
					labelRatioY = -.5d;
					offsetY = labelY - nodeY;
					if(!flowFlag){
						break vertical;
					}
				}
				labelRatioY =(nodeY - labelY)	/ boundingBox.getHeight() - .5d;	
				offsetY = 0;
				if(!flowFlag){
					break vertical;
				}
			}
			// bottom align
			if ((alignment == ALIGNMENT_BOTTOM)
				|| (alignment == ALIGNMENT_BOTTOM_LEFT)
				|| (alignment == ALIGNMENT_BOTTOM_RIGHT)) {
				// Mirrors right alignment for the node's bottom border.
				nodeRatioY = .5d;
				if (labelHeight < nodeHeight) {
					labelRatioY = .5d;
					offsetY = labelHeight - nodeHeight;
					if(!flowFlag){
						break vertical;
					}
				}
				if (labelY > nodeHeight) {
					labelRatioY = -.5d;
					offsetY = labelY - nodeHeight;
					if(!flowFlag){
						break vertical;
					}
				}
				labelRatioY = (nodeHeight - labelY) / boundingBox.getHeight() - .5d;				
				offsetY = 0;
				if(flowFlag){
					nodeRatioY = mp1.getNodeRatioY();
					labelRatioY = mp1.getLabelRatioY();
					offsetY = mp1.getOffsetY();
				}
			} else {
				// ALIGNMENT_LEFT and ALIGNMENT_RIGHT keep the vertical values that
				// createModelParameter derived.
				nodeRatioY = mp1.getNodeRatioY();
				labelRatioY = mp1.getLabelRatioY();
				offsetY = mp1.getOffsetY();
			}
		}
		// use given alignment information
		return new ModelParameter(
			nodeRatioX,
			nodeRatioY,
			labelRatioX,
			labelRatioY,
			offsetX,
			offsetY,
			label.getUpX(),
			label.getUpY());
	}


	
	/**
	 * Holds one placement. It has no setters, so outside this package it is read-only;
	 * getLabelPlacement reads the fields directly.
	 */
	public static final class ModelParameter {
		
		/**
		 * Node anchor as a fraction of node width from the node's center: -0.5 is the left border,
		 * 0 the center, 0.5 the right border.
		 */
		double nodeRatioX;
		
		
		double nodeRatioY;
		
		
		/**
		 * Label point placed on the anchor, as a fraction of box width from the box center: -0.5
		 * is its left edge, 0.5 its right edge.
		 */
		double labelRatioX;
		
		
		double labelRatioY;
		
		
		/**
		 * Added after anchoring, in absolute units; positive values move the label toward larger
		 * x.
		 */
		double offsetX;
		
		
		double offsetY;
		
		
		/**
		 * Passed to OrientedRectangle.setUpVector before the bounding box is measured; the default
		 * parameters use (0, -1).
		 */
		double upX;
		
		
		double upY;

		
		public ModelParameter(
			double nodeRatioX,
			double nodeRatioY,
			double labelRatioX,
			double labelRatioY,
			double offsetX,
			double offsetY,
			double upX,
			double upY) {
			this.nodeRatioX = nodeRatioX;
			this.nodeRatioY = nodeRatioY;
			this.labelRatioX = labelRatioX;
			this.labelRatioY = labelRatioY;
			this.offsetX = offsetX;
			this.offsetY = offsetY;
			this.upX = upX;
			this.upY = upY;
		}

		
		public double getNodeRatioX() {
			return nodeRatioX;
		}

	
		public double getNodeRatioY() {
			return nodeRatioY;
		}

		
		public double getLabelRatioX() {
			return labelRatioX;
		}

	
		public double getLabelRatioY() {
			return labelRatioY;
		}

	
		public double getOffsetX() {
			return offsetX;
		}

		
		public double getOffsetY() {
			return offsetY;
		}

	
		public double getUpX() {
			return upX;
		}

	
		public double getUpY() {
			return upY;
		}
	}

}
