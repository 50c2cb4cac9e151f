/*
 * Reads edge-label elements of one GraphML graphics namespace into EdgeLabel objects, and reads
 * three kinds of label-model elements and their parameter elements into model objects. The outer
 * handler claims only EdgeLabel elements in that namespace. It gets a label from the current
 * edge's realizer, or a detached one, then fills it in a fixed order: shared label attributes,
 * then the label model, then an optional rectangle-based parameter. For a "custom" model, child
 * elements go back through the parse context, which can route them to the three nested handlers.
 * The nested handlers turn missing or malformed attributes into fixed defaults.
 */
package y.io.graphml.graph2d;

import java.awt.geom.Point2D;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import y.base.Edge;
import y.base.Graph;
import y.geom.OrientedRectangle;
import y.io.gml.LabelGraphicsParser;
import y.io.graphml.input.DeserializationEvent;
import y.io.graphml.input.DeserializationHandler;
import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.input.XPathUtils;
import y.layout.EdgeLabelModel;
import y.layout.RotatedDiscreteEdgeLabelModel;
import y.layout.RotatedSliderEdgeLabelModel;
import y.view.EdgeLabel;
import y.view.EdgeRealizer;
import y.view.Graph2D;
import y.view.SmartEdgeLabelModel;

/**
 * Parses an edge label.
 */
public class EdgeLabelDeserializer implements DeserializationHandler {

  //  a map that maps edge label positions to their XML representation
  final static Map edgeLabelPosMap = LabelGraphicsParser.edgeLabelPosMap;

  //  a map that maps edge label models to their XML representation
  final static Map edgeLabelModelMap = LabelGraphicsParser.edgeLabelModelMap;

  // a map that maps edge label placements to their XML representation
  final static Map edgeLabelPrefMap = LabelGraphicsParser.edgeLabelPrefMap;

  /**
   * The order matters because configureRectangleParameter checks getModel(), which parseLabelModel
   * may have just changed; running it first would test the label's previous model code.
   */
  protected void parseEdgeLabel(GraphMLParseContext ctx, Node xmlNode, EdgeLabel edgeLabel)
      throws GraphMLParseException {
    GraphicsSerializationToolkit.parseLabel(xmlNode, edgeLabel, ctx);
    parseLabelModel(ctx, xmlNode, edgeLabel);
    // GraphML will parse the label model parameter implicitly, but in case of a rectangled
    // model parameter we need some additional information not provided by GrpahML.
    configureRectangleParameter(ctx, xmlNode, edgeLabel);
  }

  /**
   * Without a modelName attribute nothing here runs, so distance, ratio, modelPosition,
   * preferredPlacement, x and y are all ignored. A "custom" name reads its model and parameter
   * from child elements and skips every plain attribute. Any other name is looked up in the shared
   * model map; an unknown name keeps the current model but still applies the remaining attributes.
   */
  protected void parseLabelModel(GraphMLParseContext ctx, Node xmlNode, EdgeLabel edgeLabel)
      throws GraphMLParseException {
    NamedNodeMap attrMap = xmlNode.getAttributes();

    Node lnAttr = attrMap.getNamedItem("modelName");
    if (lnAttr != null) {
      String type = lnAttr.getNodeValue();
      if ("custom".equals(type)) { //$NON-NLS-1$
        // try to parse a custom model
        Node modelNode =
            XPathUtils.selectFirstChildElement(xmlNode, "LabelModel", "http://www.yworks.com/xml/graphml");
        Object model = null;
        if (modelNode != null) {
          // deserialize hands the first significant child to whichever registered handler sets a
          // result, for example one of the nested handlers below for their element names.
          model = ctx.deserialize(XPathUtils.selectFirstSignificantChild(modelNode));
        }

        Node paramNode =
            XPathUtils.selectFirstChildElement(xmlNode, "ModelParameter", "http://www.yworks.com/xml/graphml");
        Object param = null;
        if (paramNode != null) {
          param = ctx.deserialize(XPathUtils.selectFirstSignificantChild(paramNode));
        }

        // If the model element is missing or yields something other than an EdgeLabelModel, the
        // label keeps its model and any parsed parameter is dropped. The parameter is set right
        // after the model so it is applied to the new model.
        if ((model instanceof EdgeLabelModel)) {
          edgeLabel.setLabelModel((EdgeLabelModel) model);
          edgeLabel.setModelParameter(param);
        }
        // do not allow for standard attributes...
        return;
      } else {
        // A name missing from the map gives null, which fails the instanceof test, so only Byte
        // entries change the model.
        Object mapped = edgeLabelModelMap.get(type);
        if (mapped instanceof Byte) {
          edgeLabel.setModel(((Byte) mapped).byteValue());
        }
      }

      lnAttr = attrMap.getNamedItem("distance");
      if (lnAttr != null) {
        // Unlike the nested handlers, this uses parseDouble with no fallback, so non-numeric text
        // throws NumberFormatException out of the whole label parse.
        edgeLabel.setDistance(Double.parseDouble(lnAttr.getNodeValue()));
      }

      lnAttr = attrMap.getNamedItem("ratio");
      if (lnAttr != null) {
        edgeLabel.setRatio(Double.parseDouble(lnAttr.getNodeValue()));
      }

      lnAttr = attrMap.getNamedItem("modelPosition");
      if (lnAttr != null) {
        // Position and preferred placement use the same lookup pattern: only names that map to a
        // Byte are applied.
        Object mapped = edgeLabelPosMap.get(lnAttr.getNodeValue());
        if (mapped instanceof Byte) {
          edgeLabel.setPosition(((Byte) mapped).byteValue());
        }
      }

      lnAttr = attrMap.getNamedItem("preferredPlacement");
      if (lnAttr != null) {
        Object mapped = edgeLabelPrefMap.get(lnAttr.getNodeValue());
        if (mapped instanceof Byte) {
          edgeLabel.setPreferredPlacement(((Byte) mapped).byteValue());
        }
      }

      // For model codes 6 and 5, x and y are offsets from the owning realizer's source
      // intersection point, and the label picks its best parameter for the resulting absolute
      // point. For example, an intersection at (100, 50) with x="10" and y="-20" gives (110, 30).
      // Both attributes and an owner are required; otherwise the parameter is left unchanged.
      if (edgeLabel.getModel() == 6 || edgeLabel.getModel() == 5) {
        Node xAttr = attrMap.getNamedItem("x");
        Node yAttr = attrMap.getNamedItem("y");
        if ((xAttr != null) && (yAttr != null)) {
          EdgeRealizer er = edgeLabel.getOwner();
          if (er != null) {
            Point2D p = er.getSourceIntersection();
            double x = p.getX() + Double.parseDouble(xAttr.getNodeValue());
            double y = p.getY() + Double.parseDouble(yAttr.getNodeValue());
            // A null result means no parameter was chosen, so the current one is kept instead of
            // being cleared.
            Object param = edgeLabel.getBestModelParameterForLocation(x, y);
            if (param != null) {
              edgeLabel.setModelParameter(param);
            }
          }
        }
      }
    }
  }

  /**
   * Runs only for model code 4. parseBox reads a box relative to the source intersection point,
   * and the label's own model turns that rectangle into a parameter using the edge realizer and
   * its source and target realizers. If there is no owner, or parseBox returns null, the parameter
   * stays as parsed.
   */
  private void configureRectangleParameter(GraphMLParseContext ctx, Node xmlNode, EdgeLabel edgeLabel) {
    if (edgeLabel.getModel() == 4) {
      EdgeRealizer er = edgeLabel.getOwner();
      if (er != null) {
        Point2D p = er.getSourceIntersection();
        OrientedRectangle rect =
            GraphicsSerializationToolkit.parseBox(xmlNode, p.getX(), p.getY());
        if (rect != null) {
          Object param =
              edgeLabel.getLabelModel().createModelParameter(rect, er, er.getSourceRealizer(),
                  er.getTargetRealizer());
          edgeLabel.setModelParameter(param);
        }
      }
    }
  }

  /**
   * When the parse is positioned on an Edge of a Graph2D and the edge-realizer deserialization
   * property holds an EdgeRealizer, that realizer creates the label and it is added to the
   * realizer before parsing. In every other case a new EdgeLabel is returned that is not added to
   * any realizer.
   */
  protected EdgeLabel createLabel(GraphMLParseContext ctx, Node xmlNode) {
    final Object currentObject = ctx.getCurrentObject();
    final Graph graph = ctx.getGraph();
    if (currentObject instanceof Edge && graph instanceof Graph2D) {
      Object edgeRealizer = ctx.getDeserializationProperty(AbstractEdgeRealizerSerializer.EDGE_REALIZER);
      if (edgeRealizer instanceof EdgeRealizer) {
        EdgeRealizer realizer = (EdgeRealizer) edgeRealizer;
        EdgeLabel label = realizer.createEdgeLabel();
        if (label != null) {
          realizer.addLabel(label);
        }
        return label;
      }
    }
    return new EdgeLabel();
  }

  /**
   * Implements {@link DeserializationHandler#onHandleDeserialization(y.io.graphml.input.DeserializationEvent)}
   * @see DeserializationHandler#onHandleDeserialization(y.io.graphml.input.DeserializationEvent)
   */
  public void onHandleDeserialization(final DeserializationEvent event)
      throws GraphMLParseException {

    // Non-element nodes and other element names return without setting a result, which leaves the
    // event for other handlers.
    Node xmlNode = event.getXmlNode();
    //    process element nodes
    if (xmlNode.getNodeType() != Node.ELEMENT_NODE) {
      return;
    }
    // check for edge label element 
    if ("EdgeLabel".equals(xmlNode.getLocalName()) //$NON-NLS-1$
        && "http://www.yworks.com/xml/graphml".equals(xmlNode.getNamespaceURI())) {

      // The label is created before parsing so that the owner-based coordinate steps have a
      // realizer to work from.
      EdgeLabel edgeLabel = createLabel(event.getContext(), xmlNode);
      parseEdgeLabel(event.getContext(), xmlNode, edgeLabel);
      event.setResult(edgeLabel);
    }
  }

  /**
   * Matching ignores case: "center" gives 0, "right" 1, "left" 2. Any other text must parse as a
   * byte, otherwise the result is 0. For example, "LEFT" gives 2, "7" gives 7, and both "abc" and
   * "300" (outside the byte range) give 0.
   */
  private static byte parsePosition(String str) {
    str = str.toLowerCase();
    if ("center".equals(str)) { //$NON-NLS-1$
      return 0;
    }
    if ("left".equals(str)) { //$NON-NLS-1$
      return 2;
    }
    if ("right".equals(str)) { //$NON-NLS-1$
      return 1;
    }
    try {
      return Byte.parseByte(str);
    } catch (NumberFormatException nfe) {
      return 0;
    }
  }

  /**
   * Builds smart label models and their parameters from two element names in the same namespace.
   * Each element is turned into a fresh object with no reference to a label.
   */
  public static class SmartEdgeLabelModelDeserializer implements DeserializationHandler {

    /**
     * Implements {@link DeserializationHandler#onHandleDeserialization(y.io.graphml.input.DeserializationEvent)}
     * @see DeserializationHandler#onHandleDeserialization(y.io.graphml.input.DeserializationEvent)
     */
    public void onHandleDeserialization(final DeserializationEvent event)
        throws GraphMLParseException {
      Node xmlNode = event.getXmlNode();

      //    process element nodes
      if (xmlNode.getNodeType() != Node.ELEMENT_NODE) {
        return;
      }
      // check for smart edge label model element
      if (!"http://www.yworks.com/xml/graphml".equals(xmlNode.getNamespaceURI())) {
        return;
      }
      String localName = xmlNode.getLocalName();
      // The two name checks are separate ifs, but since the names differ, at most one sets the
      // result.
      if ("SmartEdgeLabelModel".equals(localName)) {
        event.setResult(createModel(xmlNode, event.getContext()));
      }

      if ("SmartEdgeLabelModelParameter".equals(localName)) {
        event.setResult(createParameter(xmlNode, event.getContext()));
      }
    }

    /**
     * Every attribute is optional. A missing or non-numeric number becomes 0. Booleans come from
     * Boolean.valueOf, so only a case-insensitive "true" gives true and any other text gives
     * false.
     */
    protected Object createParameter(Node paramElement, GraphMLParseContext ctx) {
      NamedNodeMap attrMap = paramElement.getAttributes();

      Node segmentAttr = attrMap.getNamedItem("segment");
      int segment = 0;
      if (segmentAttr != null) {
        try {
          segment = Integer.parseInt(segmentAttr.getNodeValue());
        } catch (NumberFormatException nfe) {
          segment = 0;
        }
      }

      Node ratioAttr = attrMap.getNamedItem("ratio");
      double ratio = 0.0d;
      if (ratioAttr != null) {
        try {
          ratio = Double.parseDouble(ratioAttr.getNodeValue());
        } catch (NumberFormatException nfe) {
          ratio = 0.0d;
        }
      }

      Node distanceAttr = attrMap.getNamedItem("distance");
      double distance = 0.0d;
      if (distanceAttr != null) {
        try {
          distance = Double.parseDouble(distanceAttr.getNodeValue());
        } catch (NumberFormatException nfe) {
          distance = 0.0d;
        }
      }

      Node distToCenterAttr = attrMap.getNamedItem("distanceToCenter");
      boolean distToCenter = false;
      if (distToCenterAttr != null) {
        distToCenter = Boolean.valueOf(distToCenterAttr.getNodeValue()).booleanValue();
      }

      Node posAttr = attrMap.getNamedItem("position");
      byte position = 0;
      if (posAttr != null) {
        // Accepts either a name or numeric text, resolved by the outer class's parsePosition.
        position = parsePosition(posAttr.getNodeValue());
      }

      Node angleAttr = attrMap.getNamedItem("angle");
      double angle = 0.0d;
      if (angleAttr != null) {
        try {
          angle = Double.parseDouble(angleAttr.getNodeValue());
        } catch (NumberFormatException nfe) {
          angle = 0.0d;
        }
      }
      // The constructor takes segment, ratio, distance, distToCenter, position and angle in that
      // order, which is not the order the attributes are read.
      return new SmartEdgeLabelModel.ModelParameter(segment, ratio, distance, distToCenter,
          position, angle);

    }

    /**
     * The defaults are angle 0, distance 10 and auto-rotation off. Malformed numbers fall back to
     * those same defaults instead of failing, and each setter is always called, so absent
     * attributes still set explicit values.
     */
    protected Object createModel(Node modelElement, GraphMLParseContext ctx) {
      NamedNodeMap attrMap = modelElement.getAttributes();
      SmartEdgeLabelModel model = new SmartEdgeLabelModel();

      Node defAngleAttr = attrMap.getNamedItem("defaultAngle");
      double defAngle = 0.0d;
      if (defAngleAttr != null) {
        try {
          defAngle = Double.parseDouble(defAngleAttr.getNodeValue());
        } catch (NumberFormatException nfe) {
          defAngle = 0.0d;
        }
      }
      model.setDefaultAngle(defAngle);

      Node defDistanceAttr = attrMap.getNamedItem("defaultDistance");
      double defDistance = 10.0d;
      if (defDistanceAttr != null) {
        try {
          defDistance = Double.parseDouble(defDistanceAttr.getNodeValue());
        } catch (NumberFormatException nfe) {
          defDistance = 10.0d;
        }
      }
      model.setDefaultDistance(defDistance);

      Node autoRotationEnabledAttr = attrMap.getNamedItem("autoRotationEnabled");
      boolean autoRotationEnabled = false;
      if (autoRotationEnabledAttr != null) {
        autoRotationEnabled =
            Boolean.valueOf(autoRotationEnabledAttr.getNodeValue()).booleanValue();
      }
      model.setAutoRotationEnabled(autoRotationEnabled);

      return model;
    }

  }

  /**
   * Handles rotated slider models and their parameters, with the same namespace and name dispatch
   * as the smart-model handler.
   */
  public static class RotatedSliderEdgeLabelModelDeserializer implements DeserializationHandler {

    /**
     * Implements {@link DeserializationHandler#onHandleDeserialization(y.io.graphml.input.DeserializationEvent)}
     * @see DeserializationHandler#onHandleDeserialization(y.io.graphml.input.DeserializationEvent)
     */
    public void onHandleDeserialization(final DeserializationEvent event)
        throws GraphMLParseException {
      Node xmlNode = event.getXmlNode();
      //    process element nodes
      if (xmlNode.getNodeType() != Node.ELEMENT_NODE) {
        return;
      }
      // check for rotated slider edge label model element
      if (!"http://www.yworks.com/xml/graphml".equals(xmlNode.getNamespaceURI())) {
        return;
      }
      String localName = xmlNode.getLocalName();

      if ("RotatedSliderEdgeLabelModel".equals(localName)) {
        event.setResult(createModel(xmlNode, event.getContext()));
      }

      if ("RotatedSliderEdgeLabelModelParameter".equals(localName)) {
        event.setResult(createParameter(xmlNode, event.getContext()));
      }
    }

    /**
     * Ratio and segment default to 0 when missing or malformed, and invertingSign defaults to
     * false. The constructor takes segment before ratio, the reverse of the order they are read.
     */
    protected Object createParameter(Node paramElement, GraphMLParseContext ctx) {
      NamedNodeMap attrMap = paramElement.getAttributes();

      Node ratioAttr = attrMap.getNamedItem("ratio");
      double ratio = 0.0d;
      if (ratioAttr != null) {
        try {
          ratio = Double.parseDouble(ratioAttr.getNodeValue());
        } catch (NumberFormatException nfe) {
          ratio = 0.0d;
        }
      }

      Node segmentAttr = attrMap.getNamedItem("segment");
      int segment = 0;
      if (segmentAttr != null) {
        try {
          segment = Integer.parseInt(segmentAttr.getNodeValue());
        } catch (NumberFormatException nfe) {
          segment = 0;
        }
      }

      Node invertingSignAttr = attrMap.getNamedItem("invertingSign");
      boolean invertingSign = false;
      if (invertingSignAttr != null) {
        invertingSign =
            Boolean.valueOf(invertingSignAttr.getNodeValue()).booleanValue();
      }

      return new RotatedSliderEdgeLabelModel.ModelParameter(segment, ratio, invertingSign);

    }

    /**
     * The mode is parsed first because it is a constructor argument. Distance, auto-rotation,
     * angle and the relative-distance flag are then set through setters, each with its own default
     * (0, false, 0, false).
     */
    protected Object createModel(Node modelElement, GraphMLParseContext ctx) {
      NamedNodeMap attrMap = modelElement.getAttributes();

      Node modeAttr = attrMap.getNamedItem("mode");
      byte mode = 0;
      if (modeAttr != null) {
        mode = parseMode(modeAttr.getNodeValue());
      }

      RotatedSliderEdgeLabelModel result = new RotatedSliderEdgeLabelModel(mode);

      Node distanceAttr = attrMap.getNamedItem("distance");
      double distance = 0.0d;
      if (distanceAttr != null) {
        try {
          distance = Double.parseDouble(distanceAttr.getNodeValue());
        } catch (NumberFormatException nfe) {
          distance = 0.0d;
        }
      }
      result.setDistance(distance);

      Node autoRotationEnabledAttr = attrMap.getNamedItem("autoRotationEnabled");
      boolean autoRotationEnabled = false;
      if (autoRotationEnabledAttr != null) {
        autoRotationEnabled =
            Boolean.valueOf(autoRotationEnabledAttr.getNodeValue()).booleanValue();
      }
      result.setAutoRotationEnabled(autoRotationEnabled);

      Node angleAttr = attrMap.getNamedItem("angle");
      double angle = 0.0d;
      if (angleAttr != null) {
        try {
          angle = Double.parseDouble(angleAttr.getNodeValue());
        } catch (NumberFormatException nfe) {
          angle = 0.0d;
        }
      }
      result.setAngle(angle);

      Node distanceRelativeToEdgeAttr = attrMap.getNamedItem("distanceRelativeToEdge");
      boolean distanceRelativeToEdgeEnabled = false;
      if (distanceRelativeToEdgeAttr != null) {
        distanceRelativeToEdgeEnabled =
            Boolean.valueOf(distanceRelativeToEdgeAttr.getNodeValue()).booleanValue();
      }
      result.setDistanceRelativeToEdge(distanceRelativeToEdgeEnabled);

      return result;
    }

    /**
     * Matching ignores case: "center_slider" gives 0, "side_slider" 1, "single_side_slider" 2.
     * Other text is parsed as a byte, so "Side_Slider" gives 1, "2" gives 2, and "diagonal" gives
     * 0.
     */
    private static byte parseMode(String str) {
      str = str.toLowerCase();
      if ("center_slider".equals(str)) { //$NON-NLS-1$
        return 0;
      }
      if ("side_slider".equals(str)) { //$NON-NLS-1$
        return 1;
      }
      if ("single_side_slider".equals(str)) { //$NON-NLS-1$
        return 2;
      }
      try {
        return Byte.parseByte(str);
      } catch (NumberFormatException nfe) {
        return 0;
      }
    }

  }

  /**
   * Handles rotated discrete models and their parameters, with the same dispatch on namespace and
   * element name as the other nested handlers.
   */
  public static class RotatedDiscreteEdgeLabelModelDeserializer implements DeserializationHandler {

    /**
     * Implements {@link DeserializationHandler#onHandleDeserialization(y.io.graphml.input.DeserializationEvent)}
     * @see DeserializationHandler#onHandleDeserialization(y.io.graphml.input.DeserializationEvent)
     */
    public void onHandleDeserialization(final DeserializationEvent event)
        throws GraphMLParseException {

      Node xmlNode = event.getXmlNode();
      //    process element nodes
      if (xmlNode.getNodeType() != Node.ELEMENT_NODE) {
        return;
      }
      // check for rotated discrete edge label model element
      if (!"http://www.yworks.com/xml/graphml".equals(xmlNode.getNamespaceURI())) {
        return;
      }
      String localName = xmlNode.getLocalName();

      if ("RotatedDiscreteEdgeLabelModel".equals(localName)) {
        event.setResult(createModel(xmlNode, event.getContext()));
      }

      if ("RotatedDiscreteEdgeLabelModelParameter".equals(localName)) {
        event.setResult(createParameter(xmlNode, event.getContext()));
      }
    }

    /**
     * The default of 128 matches the fallback in parseCandidatePosition, so a missing attribute
     * and an unreadable one give the same parameter.
     */
    protected Object createParameter(Node paramElement, GraphMLParseContext ctx) {
      NamedNodeMap attrMap = paramElement.getAttributes();

      Node posAttr = attrMap.getNamedItem("position");
      int position = 128;
      if (posAttr != null) {
        position = parseCandidatePosition(posAttr.getNodeValue());
      }

      return new RotatedDiscreteEdgeLabelModel.ModelParameter(position);

    }

    /**
     * Each name maps to its own power of two, doubling from 1 for "shead" to 256 for "tcenter" in
     * the order listed. Numeric text is passed through without range or bit checks, so "3" gives
     * 3, while "middle" falls back to 128.
     */
    private static int parseCandidatePosition(String str) {
      str = str.toLowerCase();
      if ("shead".equals(str)) { //$NON-NLS-1$
        return 1;
      }
      if ("head".equals(str)) { //$NON-NLS-1$
        return 2;
      }
      if ("thead".equals(str)) { //$NON-NLS-1$
        return 4;
      }
      if ("stail".equals(str)) { //$NON-NLS-1$
        return 8;
      }
      if ("tail".equals(str)) { //$NON-NLS-1$
        return 16;
      }
      if ("ttail".equals(str)) { //$NON-NLS-1$
        return 32;
      }
      if ("scenter".equals(str)) { //$NON-NLS-1$
        return 64;
      }
      if ("center".equals(str)) { //$NON-NLS-1$
        return 128;
      }
      if ("tcenter".equals(str)) { //$NON-NLS-1$
        return 256;
      }
      try {
        return Integer.parseInt(str);
      } catch (NumberFormatException nfe) {
        return 128;
      }
    }

    /**
     * The candidate mask must be known before construction; it defaults to 63 when missing or
     * malformed. Auto-rotation (default false), angle (0), distance (2.0) and position relative to
     * segment (false) are then set, and every setter runs even when its attribute is absent.
     */
    protected Object createModel(Node modelElement, GraphMLParseContext ctx) {
      NamedNodeMap attrMap = modelElement.getAttributes();

      Node candidatesAttr = attrMap.getNamedItem("candidateMask");
      int candidateMask = 63;
      if (candidatesAttr != null) {
        try {
          candidateMask = Integer.parseInt(candidatesAttr.getNodeValue());
        } catch (NumberFormatException nfe) {
          candidateMask = 63;
        }
      }
      RotatedDiscreteEdgeLabelModel result = new RotatedDiscreteEdgeLabelModel(candidateMask);

      Node autoRotationEnabledAttr = attrMap.getNamedItem("autoRotationEnabled");
      boolean autoRotationEnabled = false;
      if (autoRotationEnabledAttr != null) {
        autoRotationEnabled =
            Boolean.valueOf(autoRotationEnabledAttr.getNodeValue()).booleanValue();
      }
      result.setAutoRotationEnabled(autoRotationEnabled);

      Node angleAttr = attrMap.getNamedItem("angle");
      double angle = 0.0d;
      if (angleAttr != null) {
        try {
          angle = Double.parseDouble(angleAttr.getNodeValue());
        } catch (NumberFormatException nfe) {
          angle = 0.0d;
        }
      }
      result.setAngle(angle);

      Node distanceAttr = attrMap.getNamedItem("distance");
      double distance = 2.0d;
      if (distanceAttr != null) {
        try {
          distance = Double.parseDouble(distanceAttr.getNodeValue());
        } catch (NumberFormatException nfe) {
          distance = 2.0d;
        }
      }
      result.setDistance(distance);

      Node positionToSegmentEnabledAttr = attrMap.getNamedItem("positionRelativeToSegment");
      boolean positionToSegmentEnabled = false;
      if (positionToSegmentEnabledAttr != null) {
        positionToSegmentEnabled =
            Boolean.valueOf(positionToSegmentEnabledAttr.getNodeValue()).booleanValue();
      }
      result.setPositionRelativeToSegment(positionToSegmentEnabled);

      return result;
    }

  }

}
