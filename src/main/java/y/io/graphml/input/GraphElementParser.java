/*
 * Reads a GraphML DOM document into a graph by walking its graphml, key, graph, node, port and
 * edge elements in a fixed order, handing element creation to a factory and data reading to input
 * handlers. Key elements are read first into per-scope handler lists, and each later element runs
 * its scope's list in phases: before its owner is created, before its children, after its children
 * and after the owner exists. Created nodes, edges and ports are kept in id maps shared by all
 * nested graphs of one graphml element, so edges and the resolver published in the context can
 * find them. A listener gets before and after events for every element, and each level works in
 * its own child context carrying the key scope, directedness and creation properties.
 */
package y.io.graphml.input;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import y.base.Edge;
import y.base.Graph;
import y.io.graphml.KeyScope;
import y.io.graphml.Port;
import y.util.Comparators;

class GraphElementParser {
  private final GraphMLParser parser;
  /**
   * Maps every KeyScope to a list of HandlerEntry; filled by parseKey and sorted before any graph
   * element is read.
   */
  private Map handlersByScope;
  /**
   * Node id to created node, shared by all nesting levels of one graphml element; edges find their
   * endpoints only here.
   */
  private Map nodesById;
  private Map edgesById;
  /**
   * Node to a LinkedHashMap of port name to Port, so a node's ports keep the order in which they
   * were parsed.
   */
  private Map portsByNode;
  /**
   * Set only while parse runs and cleared in its finally block; every other parse method depends
   * on it being non-null.
   */
  private ParseListener listener;
  private final GraphElementFactory factory;

  /**
   * These Class objects are loaded lazily on first use by loadClass and then reused as lookup and
   * property keys.
   */
  static Class parseListenerClass;
  static Class elementResolverClass;
  static Class directednessClass;
  static Class creationPropertiesClass;
  static Class graphElementIdAcceptorClass;

  public GraphElementParser(GraphMLParser parser, GraphElementFactory factory) {
    this.parser = parser;
    this.factory = factory;
  }

  /**
   * Entry point: fires document events around the parse and falls back to a new ParseListener when
   * the context supplies none.
   */
  void parse(GraphMLParseContext ctx, Document doc, Graph graph) throws GraphMLParseException {
    ParseListener listener = (ParseListener) ctx
        .lookup(parseListenerClass != null ? parseListenerClass
            : (parseListenerClass = loadClass("y.io.graphml.input.ParseListenerKey")));
    this.listener = listener != null ? listener : new ParseListener();
    try {
      ParseEvent evt = new ParseEvent(this, ctx, doc.getDocumentElement());
      this.listener.beforeDocument(evt);
      Element element = doc.getDocumentElement();
      // Only a root whose local name is graphml is read; any other root produces just the two
      // document events.
      if (element != null && "graphml".equals(element.getLocalName())) {
        ChildParseContext localCtx = new ChildParseContext(ctx);
        // The root's namespace becomes the core namespace, so every later selection of child and
        // data elements matches only elements in that same namespace.
        localCtx.setDeserializationProperty("y.io.graphml.input.DeserializationProperties.GRAPHML_CORE_NAMESPACE",
            doc.getDocumentElement().getNamespaceURI());
        parseGraphML(element, localCtx);
      }
      this.listener.afterDocument(evt);
    } finally {
      this.listener = null;
    }
  }

  /**
   * Yields null when the property is absent or not a String; callers then match elements that have
   * no namespace.
   */
  private static String getCoreNamespace(GraphMLParseContext ctx) {
    Object value = ctx.getDeserializationProperty("y.io.graphml.input.DeserializationProperties.GRAPHML_CORE_NAMESPACE");
    if (value instanceof String) {
      return (String) value;
    }
    return null;
  }

  /**
   * All three id maps are created fresh here, so ids from one graphml element never resolve in
   * another.
   */
  private void parseGraphML(Element element, GraphMLParseContext ctx) throws GraphMLParseException {
    ChildParseContext childCtx = new ChildParseContext(ctx);
    listener.beforeGraphML(new ParseEvent(this, childCtx, element));
    nodesById = new HashMap();
    edgesById = new HashMap();
    this.portsByNode = new HashMap();
    childCtx.setLookup(elementResolverClass != null ? elementResolverClass
        : (elementResolverClass = loadClass("y.io.graphml.input.GraphElementResolver")),
        new ElementResolver());
    // Top-level edges default to directed until a graph element's edgedefault overrides it.
    childCtx.setDeserializationProperty(
        directednessClass != null ? directednessClass
            : (directednessClass = loadClass("y.io.graphml.input.Directedness")),
        Directedness.DIRECTED);
    Collection keyDefs = XPathUtils.selectChildElements(element, "key", getCoreNamespace(ctx));
    handlersByScope = new HashMap();
    // An empty list is put in for each scope from KeyScope.getValues, so later lookups of those
    // scopes find a list even when no key targets them.
    Iterator it = KeyScope.getValues().iterator();
    while (it.hasNext()) {
      KeyScope scope = (KeyScope) it.next();
      handlersByScope.put(scope, new ArrayList());
    }
    it = keyDefs.iterator();
    while (it.hasNext()) {
      Element keyDef = (Element) it.next();
      parseKey(keyDef, childCtx);
    }
    // Each scope's list is sorted once, after all keys are known, by HandlerEntry.compareTo; the
    // phase methods then scan a whole list and keep that order within a phase.
    it = handlersByScope.values().iterator();
    Collection defaultHandlers;
    while (it.hasNext()) {
      defaultHandlers = (List) it.next();
      Comparators.sort((List) defaultHandlers, null);
    }
    defaultHandlers = (Collection) handlersByScope.get(KeyScope.GRAPHML);
    childCtx.setDeserializationProperty("y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE",
        KeyScope.GRAPHML);
    parseBeforeOwner(childCtx, element, defaultHandlers);
    parseChildren(childCtx, element, defaultHandlers);
    parseAfterOwner(childCtx, element, defaultHandlers);
    // Only the node map is cleared here; the next parseGraphML call replaces all three maps
    // anyway.
    nodesById.clear();
    listener.afterGraphML(new ParseEvent(this, childCtx, element));
  }

  /**
   * Child order matters: nested graphs, then nodes, then ports, then edges, so the nodes and ports
   * an edge refers to are already in the maps when the edge is read. Handlers run between the
   * phases passed in.
   */
  private void parseChildren(GraphMLParseContext ctx, Element element, Collection handlers)
      throws GraphMLParseException {
    parseBeforeChildren(ctx, element, handlers);
    Collection children = XPathUtils.selectChildElements(element, "graph", getCoreNamespace(ctx));
    Iterator it = children.iterator();
    while (it.hasNext()) {
      Element childElement = (Element) it.next();
      parseGraph(childElement, ctx);
    }
    children = XPathUtils.selectChildElements(element, "node", getCoreNamespace(ctx));
    it = children.iterator();
    while (it.hasNext()) {
      Element childElement = (Element) it.next();
      parseNode(childElement, ctx);
    }
    // With IGNORE_PORTS set to Boolean.TRUE, port elements are skipped entirely and parseEdge also
    // ignores sourceport and targetport.
    if (!getBooleanProperty(ctx, "y.io.graphml.input.DeserializationProperties.IGNORE_PORTS")) {
      children = XPathUtils.selectChildElements(element, "port", getCoreNamespace(ctx));
      it = children.iterator();
      while (it.hasNext()) {
        Element childElement = (Element) it.next();
        parsePort(childElement, ctx);
      }
    }
    children = XPathUtils.selectChildElements(element, "edge", getCoreNamespace(ctx));
    it = children.iterator();
    while (it.hasNext()) {
      Element childElement = (Element) it.next();
      parseEdge(childElement, ctx);
    }
    // Despite its name, this phase runs only after all child elements have been parsed.
    parseDuringChildren(ctx, element, handlers);
  }

  /**
   * Runs handlers with precedence up to and including BEFORE_OWNER; callers pass the creation
   * context, so these handlers act before the owner object exists.
   */
  private void parseBeforeOwner(GraphMLParseContext ctx, Element element, Collection handlers)
      throws GraphMLParseException {
    Iterator it = handlers.iterator();
    while (it.hasNext()) {
      HandlerEntry entry = (HandlerEntry) it.next();
      if (entry.getHandler().getPrecedence().compareTo(ParsePrecedence.BEFORE_OWNER) <= 0) {
        parseData(entry, element, ctx);
      }
    }
  }

  /**
   * Runs only handlers whose precedence is exactly BEFORE_CHILDREN, before any child element is
   * parsed.
   */
  private void parseBeforeChildren(GraphMLParseContext ctx, Element element, Collection handlers)
      throws GraphMLParseException {
    Iterator it = handlers.iterator();
    while (it.hasNext()) {
      HandlerEntry entry = (HandlerEntry) it.next();
      if (entry.getHandler().getPrecedence() == ParsePrecedence.BEFORE_CHILDREN) {
        parseData(entry, element, ctx);
      }
    }
  }

  /**
   * Runs handlers whose precedence is above BEFORE_CHILDREN and at most AFTER_CHILDREN.
   */
  private void parseDuringChildren(GraphMLParseContext ctx, Element element, Collection handlers)
      throws GraphMLParseException {
    Iterator it = handlers.iterator();
    while (it.hasNext()) {
      HandlerEntry entry = (HandlerEntry) it.next();
      if (entry.getHandler().getPrecedence().compareTo(ParsePrecedence.BEFORE_CHILDREN) <= 0 ||
          entry.getHandler().getPrecedence().compareTo(ParsePrecedence.AFTER_CHILDREN) > 0) {
        continue;
      }
      parseData(entry, element, ctx);
    }
  }

  /**
   * Runs handlers with precedence AFTER_OWNER or later, once the owner and all its children exist.
   */
  private void parseAfterOwner(GraphMLParseContext ctx, Element element, Collection handlers)
      throws GraphMLParseException {
    Iterator it = handlers.iterator();
    while (it.hasNext()) {
      HandlerEntry entry = (HandlerEntry) it.next();
      if (entry.getHandler().getPrecedence().compareTo(ParsePrecedence.AFTER_OWNER) >= 0) {
        parseData(entry, element, ctx);
      }
    }
  }

  /**
   * Turns one key element into HandlerEntry objects for every handler the parser reports for it,
   * all tied to the key's id.
   */
  private void parseKey(Element element, GraphMLParseContext ctx) throws GraphMLParseException {
    Attr idAttr = element.getAttributeNode("id");
    if (idAttr == null) {
      throw new GraphMLParseException("Missing id attribute for key element");
    }
    String id = idAttr.getNodeValue();
    listener.beforeKey(new ParseEvent(this, ctx, element));
    Attr forAttr = element.getAttributeNode("for");
    // A missing for attribute means ALL; the value is upper-cased with Locale.US so for="node"
    // maps to NODE whatever the default locale is.
    KeyScope scope = forAttr == null ? KeyScope.ALL
        : KeyScope.valueOf(forAttr.getValue().toUpperCase(Locale.US));
    Collection handlers = parser.getInputHandlers(ctx, element);
    // For ALL the same handlers go into every scope list, and index keeps counting across scopes:
    // with two handlers the first list visited gets 0 and 1, the second 2 and 3. Only relative
    // order inside one list affects sorting.
    if (scope == KeyScope.ALL) {
      Iterator entries = handlersByScope.entrySet().iterator();
      int index = 0;
      while (entries.hasNext()) {
        Map.Entry entry = (Map.Entry) entries.next();
        Collection handlerList = (Collection) entry.getValue();
        Iterator it = handlers.iterator();
        while (it.hasNext()) {
          InputHandler handler = (InputHandler) it.next();
          handlerList.add(new HandlerEntry(handler, id, index));
          ++index;
        }
      }
    } else {
      Collection handlerList = (Collection) handlersByScope.get(scope);
      Iterator it = handlers.iterator();
      // For one scope, index restarts at 0 for each key, keeping the handler order the parser
      // returned.
      int index = 0;
      while (it.hasNext()) {
        InputHandler handler = (InputHandler) it.next();
        handlerList.add(new HandlerEntry(handler, id, index));
        ++index;
      }
    }
    listener.afterKey(new ParseEvent(this, ctx, element));
  }

  /**
   * With no matching data element the handler applies its default; otherwise listener events wrap
   * its parseData call.
   */
  private void parseData(HandlerEntry handler, Node element, GraphMLParseContext ctx)
      throws GraphMLParseException {
    Element dataElement = findDataElement((Element) element, handler.getId(), ctx);
    if (dataElement == null) {
      handler.getHandler().applyDefault(ctx);
    } else {
      listener.beforeData(new ParseEvent(this, ctx, dataElement));
      handler.getHandler().parseData(ctx, dataElement);
      listener.afterData(new ParseEvent(this, ctx, dataElement));
    }
  }

  /**
   * Looks only at direct children and returns the first data element whose key attribute equals
   * id; DOM getAttribute returns an empty string when key is absent, so such data only matches an
   * empty id.
   */
  static Element findDataElement(Element element, String id, GraphMLParseContext ctx) {
    NodeList children = element.getChildNodes();
    for (int i = 0; i < children.getLength(); ++i) {
      Node child = children.item(i);
      String ns = child.getNamespaceURI();
      String coreNs = getCoreNamespace(ctx);
      if (child.getNodeType() == Node.ELEMENT_NODE
          && "data".equals(child.getLocalName())
          && (coreNs == null ? ns == null : coreNs.equals(ns))) {
        Element childElement = (Element) child;
        String childId = childElement.getAttribute("key");
        if (childId.equals(id)) {
          return childElement;
        }
      }
    }
    return null;
  }

  /**
   * Reads one graph element into the graph chosen from the object stack and runs the GRAPH scope
   * handlers on it.
   */
  protected void parseGraph(Element element, GraphMLParseContext ctx) throws GraphMLParseException {
    Collection parents = ctx.getObjectStack();
    // With more than two objects on the stack, the graph comes from the stack's first entry, which
    // must be a node; otherwise the context's own graph is used.
    Graph graph = parents.size() > 2 ?
        ((y.base.Node) parents.iterator().next()).getGraph()
        : ctx.getGraph();
    ChildParseContext graphCtx = new ChildParseContext(ctx, graph);
    graphCtx.setDeserializationProperty("y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE",
        KeyScope.GRAPH);
    CreationProperties creationProperties = new CreationProperties();
    graphCtx.setLookup(
        creationPropertiesClass != null ? creationPropertiesClass
            : (creationPropertiesClass = loadClass("y.io.graphml.input.CreationProperties")),
        creationProperties);
    listener.beforeGraph(new ParseEvent(this, graphCtx, element));
    // DOM getAttribute yields an empty string, not null, when edgedefault is missing, so the else
    // branch handles that case; a value such as "undirected" is upper-cased and passed to
    // Directedness.valueOf.
    String edgeDefaultStr = element.getAttribute("edgedefault");
    if (edgeDefaultStr != null && edgeDefaultStr.length() > 0) {
      Directedness dir = Directedness.valueOf(edgeDefaultStr.toUpperCase(Locale.US));
      graphCtx.setDeserializationProperty(directednessClass != null ? directednessClass
          : (directednessClass = loadClass("y.io.graphml.input.Directedness")), dir);
    } else {
      // this is the default, but for the nested graphs, we "reset" to the default at each sublevel
      graphCtx.setDeserializationProperty(directednessClass != null ? directednessClass
          : (directednessClass = loadClass("y.io.graphml.input.Directedness")),
          Directedness.DIRECTED);
    }

    String idValue = null;
    Attr idAttr = element.getAttributeNode("id");
    if (idAttr != null) {
      idValue = idAttr.getNodeValue();
    }
    // The id may be null when the attribute is missing; it is still stored and passed to the id
    // acceptor.
    graphCtx.setDeserializationProperty("GraphId", idValue);
    getIdAcceptor(ctx).storeId(graphCtx.getGraph(), idValue, graphCtx);

    Collection handlers = (Collection) handlersByScope.get(KeyScope.GRAPH);
    parseBeforeOwner(graphCtx, element, handlers);
    parseChildren(graphCtx, element, handlers);
    parseAfterOwner(graphCtx, element, handlers);
    listener.afterGraph(new ParseEvent(this, graphCtx, element));
  }

  /**
   * Prefers an acceptor from the context and otherwise uses ElementIdAcceptors.DEFAULT.
   */
  private GraphElementIdAcceptor getIdAcceptor(GraphMLParseContext ctx) {
    GraphElementIdAcceptor acceptor = (GraphElementIdAcceptor) ctx.lookup(
        graphElementIdAcceptorClass != null ? graphElementIdAcceptorClass
            : (graphElementIdAcceptorClass = loadClass(
            "y.io.graphml.input.GraphElementIdAcceptor")));
    return acceptor != null ? acceptor : ElementIdAcceptors.DEFAULT;
  }

  /**
   * Reads one node element; the id attribute is required and also serves as the key in nodesById.
   */
  protected void parseNode(Element element, GraphMLParseContext ctx) throws GraphMLParseException {
    Attr idAttr = element.getAttributeNode("id");
    if (idAttr == null) {
      throw new GraphMLParseException("Missing id attribute for node element");
    }
    String id = idAttr.getNodeValue();
    ChildParseContext creationCtx = new ChildParseContext(ctx);
    creationCtx.setDeserializationProperty("y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE",
        KeyScope.NODE);
    CreationProperties creationProperties = new CreationProperties();
    creationProperties.put("y.io.graphml.input.CreationPropertyKeys.NODE_ID", id);
    creationCtx.setLookup(
        creationPropertiesClass != null ? creationPropertiesClass
            : (creationPropertiesClass = loadClass("y.io.graphml.input.CreationProperties")),
        creationProperties);
    listener.beforeNode(new ParseEvent(this, creationCtx, element));
    // A listener may already have set IS_GROUP_NODE in beforeNode; only if not is it derived, true
    // when the node has at least one graph child element.
    if (!creationProperties.containsKey("y.io.graphml.input.CreationPropertyKeys.IS_GROUP_NODE")) {
      creationProperties.put("y.io.graphml.input.CreationPropertyKeys.IS_GROUP_NODE",
          XPathUtils.selectChildElements(element, "graph", getCoreNamespace(creationCtx)).size() > 0);
    }
    Collection handlers = (Collection) handlersByScope.get(KeyScope.NODE);
    // Before-owner handlers run on the creation context and can still change the creation
    // properties the factory will read.
    parseBeforeOwner(creationCtx, element, handlers);
    y.base.Node node = (y.base.Node) nodesById.get(id);
    // A repeated id reuses the node already created, without calling the factory again, while its
    // children and after-owner handlers still run on it.
    if (node == null) {
      node = factory.createNode(creationCtx);
      getIdAcceptor(creationCtx).storeId(node, id, creationCtx);
      nodesById.put(id, node);
    }
    // A second context carries the created node as current object; the same CreationProperties
    // instance is registered again so later handlers see what creation used.
    ChildParseContext nodeCtx = new ChildParseContext(ctx, node);
    nodeCtx.setDeserializationProperty("y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE",
        KeyScope.NODE);
    nodeCtx.setLookup(
        creationPropertiesClass != null ? creationPropertiesClass
            : (creationPropertiesClass = loadClass("y.io.graphml.input.CreationProperties")),
        creationProperties);
    // Child graphs, ports and edges are read with the node as current object, which is how
    // parsePort finds its owner node.
    parseChildren(nodeCtx, element, handlers);
    parseAfterOwner(nodeCtx, element, handlers);
    listener.afterNode(new ParseEvent(this, nodeCtx, element));
  }

  /**
   * Reads one edge element; source and target are required, while id, directed and the two port
   * attributes are optional.
   */
  protected void parseEdge(Element element, GraphMLParseContext ctx) throws GraphMLParseException {
    Attr idAttr = element.getAttributeNode("id");
    Attr sourceAttr = element.getAttributeNode("source");
    Attr targetAttr = element.getAttributeNode("target");
    Attr directedAttr = element.getAttributeNode("directed");
    Attr sourcePortAttr = element.getAttributeNode("sourceport");
    Attr targetPortAttr = element.getAttributeNode("targetport");
    // Directedness starts from the enclosing graph's edgedefault and is overridden only by a
    // directed value of true or false in any letter case; any other value leaves it unchanged.
    Directedness directedness = (Directedness) ctx.getDeserializationProperty(directednessClass != null ? directednessClass
        : (directednessClass = loadClass("y.io.graphml.input.Directedness")));
    if (directedAttr != null) {
      if ("true".equalsIgnoreCase(directedAttr.getNodeValue())) {
        directedness = Directedness.DIRECTED;
      }
      if ("false".equalsIgnoreCase(directedAttr.getNodeValue())) {
        directedness = Directedness.UNDIRECTED;
      }
    }

    if (sourceAttr == null) {
      throw new GraphMLParseException("Missing source node id attribute for key element");
    }
    String sourceId = sourceAttr.getNodeValue();
    if (targetAttr == null) {
      throw new GraphMLParseException("Missing target node id attribute for key element");
    }
    String targetId = targetAttr.getNodeValue();
    String sourcePort = sourcePortAttr == null ? null : sourcePortAttr.getNodeValue();
    String targetPort = targetPortAttr == null ? null : targetPortAttr.getNodeValue();
    String id = idAttr == null ? null : idAttr.getNodeValue();
    ChildParseContext creationCtx = new ChildParseContext(ctx);
    creationCtx.setDeserializationProperty("y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE",
        KeyScope.EDGE);
    CreationProperties creationProperties = new CreationProperties();
    creationProperties.put("y.io.graphml.input.CreationPropertyKeys.EDGE_DIRECTEDNESS", directedness);
    creationCtx.setLookup(
        creationPropertiesClass != null ? creationPropertiesClass
            : (creationPropertiesClass = loadClass("y.io.graphml.input.CreationProperties")),
        creationProperties);
    listener.beforeEdge(new ParseEvent(this, creationCtx, element));
    Collection handlers = (Collection) handlersByScope.get(KeyScope.EDGE);
    parseBeforeOwner(creationCtx, element, handlers);
    // Endpoints resolve only through nodesById, so an edge may refer to nodes of any nested graph
    // of the same graphml element read so far.
    y.base.Node source = (y.base.Node) nodesById.get(sourceId);
    y.base.Node target = (y.base.Node) nodesById.get(targetId);
    if (source == null) {
      throw new GraphMLParseException(
          "Source node id " + sourceId + " not defined in this graph!");
    }
    if (target == null) {
      throw new GraphMLParseException(
          "Target node id " + targetId + " not defined in this graph!");
    }
    boolean portsEnabled = !getBooleanProperty(ctx, "y.io.graphml.input.DeserializationProperties.IGNORE_PORTS");
    Port sourcePortObj = null;
    // A named port must already exist at that node, else parsing fails; with ports ignored the
    // attribute is dropped and no port is passed to the factory.
    if (portsEnabled && sourcePort != null) {
      Map ports = (Map) portsByNode.get(source);
      if (ports == null) {
        throw new GraphMLParseException(
            "Source port " + sourcePort + " not defined at node!" + sourceId);
      }
      if (!ports.containsKey(sourcePort)) {
        throw new GraphMLParseException(
            "Source port " + sourcePort + " not defined at node!" + sourceId);
      }
      sourcePortObj = (Port) ports.get(sourcePort);
    }
    Port targetPortObj = null;
    if (portsEnabled && targetPort != null) {
      Map ports = (Map) portsByNode.get(target);
      if (ports == null) {
        throw new GraphMLParseException(
            "Target port " + targetPort + " not defined at node!" + targetId);
      }
      if (!ports.containsKey(targetPort)) {
        throw new GraphMLParseException(
            "Target port " + targetPort + " not defined at node!" + targetId);
      }
      targetPortObj = (Port) ports.get(targetPort);
    }
    if (sourcePortObj != null) {
      creationProperties.put("y.io.graphml.input.CreationPropertyKeys.SOURCE_PORT", sourcePortObj);
    }
    if (targetPortObj != null) {
      creationProperties.put("y.io.graphml.input.CreationPropertyKeys.TARGET_PORT", targetPortObj);
    }
    Edge edge = null;
    // An edge without an id is never looked up, so two id-less edges between the same nodes create
    // two edges.
    if (id != null) {
      edge = (Edge) edgesById.get(id);
    }
    if (edge == null) {
      edge = factory.createEdge(creationCtx, source, sourcePortObj, target, targetPortObj);
      getIdAcceptor(ctx).storeId(edge, id, ctx);
      edgesById.put(id, edge);
    }
    ChildParseContext edgeCtx = new ChildParseContext(ctx, edge);
    edgeCtx.setDeserializationProperty("y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE",
        KeyScope.EDGE);
    edgeCtx.setLookup(
        creationPropertiesClass != null ? creationPropertiesClass
            : (creationPropertiesClass = loadClass("y.io.graphml.input.CreationProperties")),
        creationProperties);
    parseChildren(edgeCtx, element, handlers);
    parseAfterOwner(edgeCtx, element, handlers);
    listener.afterEdge(new ParseEvent(this, edgeCtx, element));
  }

  /**
   * Only a Boolean equal to true counts; a String such as "true" or a missing property yields
   * false.
   */
  private static boolean getBooleanProperty(GraphMLParseContext ctx, Object key) {
    Object result = ctx.getDeserializationProperty(key);
    return result != null && result instanceof Boolean && ((Boolean) result).booleanValue();
  }

  /**
   * Reads one port element of the node that is the current object of ctx; the name attribute is
   * required and is the port's key at that node.
   */
  protected void parsePort(Element element, GraphMLParseContext ctx) throws GraphMLParseException {
    Attr nameAttr = element.getAttributeNode("name");
    if (nameAttr == null) {
      throw new GraphMLParseException("Port name not defined!");
    }
    String name = nameAttr.getValue();
    // The creation context has no current object, since the port does not exist yet while
    // before-owner handlers run.
    ChildParseContext creationCtx = new ChildParseContext(ctx, null);
    creationCtx.setDeserializationProperty("y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE",
        KeyScope.PORT);
    CreationProperties creationProperties = new CreationProperties();
    creationCtx.setLookup(
        creationPropertiesClass != null ? creationPropertiesClass
            : (creationPropertiesClass = loadClass("y.io.graphml.input.CreationProperties")),
        creationProperties);
    listener.beforePort(new ParseEvent(this, creationCtx, element));
    Collection handlers = (Collection) handlersByScope.get(KeyScope.PORT);
    parseBeforeOwner(creationCtx, element, handlers);
    y.base.Node node = (y.base.Node) ctx.getCurrentObject();
    if (node == null) {
      throw new GraphMLParseException("Ports as port children are not supported!");
    }
    Map portsByName = (Map) portsByNode.get(node);
    // The first port of a node creates its map and exposes the map's live values view as
    // NODE_PORTS in the node's creation properties, so ports added later appear there as well.
    if (portsByName == null) {
      portsByName = new LinkedHashMap();
      portsByNode.put(node, portsByName);
      CreationProperties props = (CreationProperties) ctx.lookup(
          creationPropertiesClass != null ? creationPropertiesClass
              : (creationPropertiesClass = loadClass("y.io.graphml.input.CreationProperties")));
      if (props != null) {
        props.put("y.io.graphml.input.CreationPropertyKeys.NODE_PORTS", portsByName.values());
      }
    }

    Port port = null;
    // A repeated name at the same node reuses the existing port instead of creating another.
    if (!portsByName.containsKey(name)) {
      port = factory.createPort(creationCtx, node);
      getIdAcceptor(ctx).storeId(port, name, ctx);
      portsByName.put(name, port);
    } else {
      port = (Port) portsByName.get(name);
    }
    ChildParseContext portCtx = new ChildParseContext(ctx, port);
    // When the factory returns no port, children and after-owner handlers are skipped, but
    // afterPort still fires.
    if (port != null) {
      portCtx.setDeserializationProperty("y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE",
          KeyScope.PORT);
      portCtx.setLookup(
          creationPropertiesClass != null ? creationPropertiesClass
              : (creationPropertiesClass = loadClass("y.io.graphml.input.CreationProperties")),
          creationProperties);
      parseChildren(portCtx, element, handlers);
      parseAfterOwner(portCtx, element, handlers);
    }
    listener.afterPort(new ParseEvent(this, portCtx, element));
  }

  /**
   * Turns a missing class into a NoClassDefFoundError, an unchecked error, so callers need no
   * checked exception handling.
   */
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException cnfe) {
      throw new java.lang.NoClassDefFoundError(cnfe.getMessage());
    }
  }

  /**
   * One handler bound to one key id; the sort places entries by precedence first, then by index.
   */
  private final class HandlerEntry implements Comparable {
    private final InputHandler handler;
    private final String id;

    // we store the index only to maintain a stable ordering!
    private final int index;

    public InputHandler getHandler() {
      return handler;
    }

    public String getId() {
      return id;
    }

    public int getIndex() {
      return index;
    }

    public HandlerEntry(InputHandler handler, String id, int index) {
      this.handler = handler;
      this.index = index;
      this.id = id;
    }

    /**
     * Equal precedence falls back to index, otherwise precedence decides: an AFTER_OWNER entry
     * with index 0 still sorts after a BEFORE_OWNER entry with index 5.
     */
    public int compareTo(Object o) {
      if (handler.getPrecedence() == ((HandlerEntry) o).handler.getPrecedence()) {
        return Comparators.compare(index, ((HandlerEntry) o).getIndex());
      }
      return handler.getPrecedence().compareTo(((HandlerEntry) o).handler.getPrecedence());
    }
  }

  /**
   * Lets handlers find elements through the parser's id maps; it reads the maps live, so results
   * depend on what has been parsed so far.
   */
  private class ElementResolver implements GraphElementResolver {
    public y.base.Node resolveNode(GraphMLParseContext ctx, String id) {
      return (y.base.Node) nodesById.get(id);
    }

    /**
     * Ignores id and returns the context's current graph.
     */
    public Graph resolveGraph(GraphMLParseContext ctx, String id) {
      return ctx.getGraph();
    }

    public Port resolvePort(GraphMLParseContext ctx, String node, String port) {
      // An unknown node id gives a null node, whose map lookup is null, so the result is null
      // instead of an exception.
      Map ports = (Map) portsByNode.get(resolveNode(ctx, node));
      return ports == null ? null :
          (Port) ports.get(port);
    }

    public Edge resolveEdge(GraphMLParseContext ctx, String id) {
      return (Edge) edgesById.get(id);
    }
  }
}
