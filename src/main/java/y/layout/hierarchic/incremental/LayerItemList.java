package y.layout.hierarchic.incremental;

import y.base.YList;

/**
 * The items of one group in one layer, in their order: nodes and the group infos ({@link GroupInfo}) of
 * the child groups that have nodes in the layer.
 */
class LayerItemList extends YList {
}
