package y.layout.hierarchic.incremental;

import y.base.ListCell;
import y.base.Node;
import y.base.YList;
import y.layout.LayoutGraph;

/**
 * 	LayeredComponentsMerger implementation that merges different partial layouts into one layering using
 *  a given alignment and given policy.
 * 	@see #setPolicy(byte)
 */
public class DefaultLayeredComponentsMerger implements LayeredComponentsMerger {
	static private final byte ADD_BELOW_POLICY_BITS  = 0x00; 
	static private final byte ADD_ABOVE_POLICY_BITS  = 0x01;
	static private final byte ALIGNMENT_BITS_MASK = (byte)0x03;
	static private final byte RIGHT_SIDE_BIT = (byte)0x02;
	static private final byte SIDE_FLAG_8 = (byte) 0x08;
	static private final byte ALIGN_TOP_FLAG = (byte) 0x10;
	static private final byte ALIGN_BOTTOM_FLAG =(byte) 0x20; 
	static private final byte ALIGN_CENTER_FLAG = (byte) 0x40;
	static private final byte ALIGN_MASK = (byte)0x03;
	/**
	 * Mask of the direction flags, kept separate from the two low policy bits.
	 */
	static private final byte ALIGN_DIRECTION_MASK = (byte)(ALIGN_TOP_FLAG | ALIGN_BOTTOM_FLAG | ALIGN_CENTER_FLAG | SIDE_FLAG_8);
	
	public static final byte POLICY_ADD_BELOW = ADD_BELOW_POLICY_BITS;
	public static final byte POLICY_ADD_ABOVE = ADD_ABOVE_POLICY_BITS;
	/**
	 * All aligned policies carry the right side bit; only the low policy bit tells the right
	 * variants (0) from the left ones (1).
	 */
	public static final byte POLICY_ADD_RIGHT_TOP_ALIGNED = (byte)(ADD_BELOW_POLICY_BITS | ALIGN_TOP_FLAG | RIGHT_SIDE_BIT);
	public static final byte POLICY_ADD_RIGHT_BOTTOM_ALIGNED =  (byte)(ADD_BELOW_POLICY_BITS | ALIGN_BOTTOM_FLAG | RIGHT_SIDE_BIT);
	public static final byte POLICY_ADD_RIGHT_CENTER_ALIGNED =  (byte)(ADD_BELOW_POLICY_BITS | ALIGN_CENTER_FLAG | RIGHT_SIDE_BIT);
	public static final byte POLICY_ADD_LEFT_TOP_ALIGNED =  (byte)(ADD_ABOVE_POLICY_BITS | ALIGN_TOP_FLAG | RIGHT_SIDE_BIT);
	public static final byte POLICY_ADD_LEFT_BOTTOM_ALIGNED =  (byte)(ADD_ABOVE_POLICY_BITS | ALIGN_BOTTOM_FLAG | RIGHT_SIDE_BIT);
	/**
	 * With bits 0x01 and 0x02 both set, merge passes false for the side, so the partial nodes go
	 * before the existing nodes of each layer.
	 */
	public static final byte POLICY_ADD_LEFT_CENTER_ALIGNED =  (byte)(ADD_ABOVE_POLICY_BITS | ALIGN_CENTER_FLAG | RIGHT_SIDE_BIT);
	
	private byte policy;
	
	public DefaultLayeredComponentsMerger( ) {
		this(POLICY_ADD_RIGHT_TOP_ALIGNED);
	}
	
	/**
	 * Creates a new DefaultLayeredComponentsMerger with the given merging policy.
	 * @param policy the byte value with policy bits set to define the wanted merging.
	 * @see #setPolicy(byte)
	 */
	public DefaultLayeredComponentsMerger(byte policy) {
		this.policy = policy;
	}
	
	/**
	 * Returns the currently used merging policy.
	 * @return the currently used merging policy.
	 * @see #setPolicy(byte)
	 */
	public byte getPolicy(){
		return this.policy;
	}

	/**
	 * Sets the policy for  merging partial layers to unite in different layerings.
	 * The flags are defined in this class.
	 * If no policy has been set the merging is done on the right side of row with an alignement 
	 * at the top layer.
	 * @param aPolicy the policy to define the algorithm.
	 * @see DefaultLayeredComponentsMerger#POLICY_ADD_ABOVE
	 * @see #POLICY_ADD_BELOW
	 * @see #POLICY_ADD_LEFT_BOTTOM_ALIGNED
	 * @see #POLICY_ADD_LEFT_CENTER_ALIGNED
	 * @see #POLICY_ADD_LEFT_TOP_ALIGNED
	 * @see #POLICY_ADD_RIGHT_BOTTOM_ALIGNED
	 * @see #POLICY_ADD_RIGHT_CENTER_ALIGNED
	 * @see #POLICY_ADD_RIGHT_TOP_ALIGNED 
	 */
	public void setPolicy(byte aPolicy){
		this.policy = aPolicy;
	}

	public void merge(LayoutGraph graph, LayoutDataProvider dp, Layers partialLayers, Layers layersToFill){
	
		boolean aligned;
		//nodes are appended on the right unless both low policy bits are set, which selects the left side
		aligned = (getPolicy()&ALIGNMENT_BITS_MASK)!= ALIGNMENT_BITS_MASK;
		switch(this.getPolicy()){
			case POLICY_ADD_ABOVE :{
				// A negative shift makes mergeLayers first insert that many new layers on top, one
				// per partial layer, so the partial layering lands entirely above.
				mergeLayers(partialLayers,layersToFill,-partialLayers.size(),true);
				break;
			}
			case POLICY_ADD_BELOW : {
				mergeLayers(partialLayers,layersToFill,layersToFill.size(),true);
				break;
			}
			case POLICY_ADD_RIGHT_TOP_ALIGNED:
			case POLICY_ADD_LEFT_TOP_ALIGNED:{
				mergeLayers(partialLayers,layersToFill,0,aligned);	
				break;
			}
			case POLICY_ADD_RIGHT_BOTTOM_ALIGNED:
			case POLICY_ADD_LEFT_BOTTOM_ALIGNED:{
				// With fewer target layers than partial ones this goes negative, and new layers
				// are added on top so that the bottoms line up; 3 target and 5 partial layers give
				// -2.
				mergeLayers(partialLayers,layersToFill,layersToFill.size()-partialLayers.size(),aligned);
				break;
			}
			case POLICY_ADD_RIGHT_CENTER_ALIGNED:
			case POLICY_ADD_LEFT_CENTER_ALIGNED:{
				// Integer division rounds toward zero, so an odd difference shifts the partial
				// layers one step up; 6 target and 3 partial layers give 1.
				mergeLayers(partialLayers,layersToFill,(layersToFill.size()-partialLayers.size())/2,aligned);
				break;
			}
			// An unknown policy value behaves like POLICY_ADD_BELOW.
			default:{ //merging below the existing layers
				mergeLayers(partialLayers,layersToFill,layersToFill.size(),true);
			}
			
		}
	}
	
	/**
	 * Merges layers with given shift.
	 * @param partialLayers the layers whose nodes are merged
	 * @param layersToFill the layers that receive the nodes
	 * @param layerShifting the index in layersToFill that receives the first partial layer; negative values insert new layers on top
	 * @param right whether nodes are appended after the existing nodes of a layer instead of placed before them
	 */
	private void mergeLayers(Layers partialLayers,Layers layersToFill, int layerShifting,boolean right){
		int startingIdx;
		int pIdx;
		if(layerShifting<0){
			// New top layers take the types of the leading partial layers; afterwards index 0 of
			// the target matches partial layer 0.
			for(pIdx = 0, startingIdx = layerShifting; startingIdx<0;startingIdx++,pIdx++){
				layersToFill.insert(partialLayers.getLayer(pIdx).getType(),pIdx);
			}
			layerShifting = 0;
		}
		for(pIdx = 0; pIdx < partialLayers.size(); pIdx++){
			Layer p1 = partialLayers.getLayer(pIdx);
			// Missing layers at the bottom are appended with the type of the partial layer that
			// needs them.
			while(layersToFill.size()<=layerShifting+pIdx){
				layersToFill.insert(p1.getType(),layersToFill.size());
			}
			Layer p2 = layersToFill.getLayer(layerShifting+pIdx);
			if(right){
				for(ListCell cell = p1.getList().firstCell();cell != null;cell = cell.succ()){
					p2.add((Node)cell.getInfo());
				}
			}else{
				YList vect = p2.getList();
				// Walking the partial layer backwards and moving each appended node to the front
				// keeps the original partial order ahead of the existing nodes.
				for(ListCell cell = p1.getList().lastCell();cell != null;cell = cell.pred()){
					p2.add((Node)cell.getInfo());
					ListCell moved = vect.lastCell(); 
					vect.removeCell(moved);
					vect.addFirstCell(moved);
				}
			}
		}
	}	
	

	
}
