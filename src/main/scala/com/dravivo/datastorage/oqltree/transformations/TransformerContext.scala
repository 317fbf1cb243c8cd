package com.dravivo.datastorage.oqltree.transformations

import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.oqltree.trees.TreeNode

/**
 * Extractors for rules given to `transform.withContext`, which see a node with its context: the
 * ancestors of the node, nearest first.
 */
object TransformerContext {

  /** Splits the (node, context) pair: `case In(node: Select, SomeContext()) => ...`. */
  object In {
    def unapply[A](nodeInContext: (TreeNode, A)): Some[(TreeNode, A)] = Some(nodeInContext)
  }

  /** Matches a value against two patterns: `case In(n, A() && B())`. */
  object && {
    def unapply[A](value: A): Some[(A, A)] = Some((value, value))
  }

  /** Matches every context. */
  object AnyContext {
    def unapply(context: List[TreeNode]): Boolean = true
  }

  object HierarchyContext {

    /** A test on a context, used as extractor without arguments: `case In(n, Test())`. */
    abstract class ContextTest {
      def unapply(context: List[TreeNode]): Boolean
    }

    private def holds(pf: PartialFunction[TreeNode, Boolean])(node: TreeNode): Boolean =
      pf.applyOrElse(node, (_: TreeNode) => false)

    /** Matches when some ancestor satisfies the test. */
    def ContextHas(pf: PartialFunction[TreeNode, Boolean]): ContextTest = new ContextTest {
      override def unapply(context: List[TreeNode]): Boolean = context.exists(holds(pf))
    }

    /** Matches when no ancestor satisfies the test. */
    def ContextHasNot(pf: PartialFunction[TreeNode, Boolean]): ContextTest = new ContextTest {
      override def unapply(context: List[TreeNode]): Boolean = !context.exists(holds(pf))
    }

    /** Matches when the nearest enclosing plan node (the nearest ancestor that is not an
      * expression) does not satisfy the test; also when there is none. */
    def NearestPlanIsNot(pf: PartialFunction[TreeNode, Boolean]): ContextTest = new ContextTest {
      override def unapply(context: List[TreeNode]): Boolean =
        !context.find(!_.isInstanceOf[Expression]).exists(holds(pf))
    }
  }
}
