/*
 * Rewrites a parsed OQL where clause so it can be run against the mapped query: it resolves
 * selector locations to columns and joins, binds named parameters, and converts literal values to
 * the type of the column they are compared with. map walks the clause tree recursively, drops
 * sub-clauses that end up empty and flattens sub-clauses that hold a single item. Each term is
 * split into two linked WhereTermSide objects. One side, usually a selector location, is the
 * anchor; the other side is handled as a value that reads the anchor's resolved type, and it may
 * ask for the whole term to be dropped or replaced by a generated OR/AND clause for collection,
 * range or identifier parameters. Resolving a location records the last join element and the
 * joinsAdded flag, which callers read after mapping. handleSecurity is a separate pass that merges
 * object-access where clauses into an already mapped clause, either once for the whole clause or
 * per item.
 */
package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.basis.connectionbus.ConnectionBusException;
import com.dravivo.basis.connectionbus.requests.ResultType;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaAssociation;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive.PrimitiveType;
import com.dravivo.connectionbus.retrieve.InternalGetRequest;
import com.dravivo.connectionbus.retrieve.InternalRetrievalSchema;
import com.dravivo.connectionbus.retrieve.parameters.ParameterType;
import com.dravivo.connectionbus.retrieve.parameters.ParameterValueInfo;
import com.dravivo.connectionbus.retrieve.query.QueryInstance;
import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.CaseExpr;
import com.dravivo.connectionbus.retrieve.query.oql.CaseExpr.WhenClause;
import com.dravivo.connectionbus.retrieve.query.oql.ColumnPathLocationSplitter;
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.Location;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnGroup;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnInfo;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SlashLocationSplitter;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.Value;
import com.dravivo.connectionbus.retrieve.query.oql.ValueBoolean;
import com.dravivo.connectionbus.retrieve.query.oql.ValueDate;
import com.dravivo.connectionbus.retrieve.query.oql.ValueDecimal;
import com.dravivo.connectionbus.retrieve.query.oql.ValueFloat;
import com.dravivo.connectionbus.retrieve.query.oql.ValueIdentifier;
import com.dravivo.connectionbus.retrieve.query.oql.ValueInt;
import com.dravivo.connectionbus.retrieve.query.oql.ValueNull;
import com.dravivo.connectionbus.retrieve.query.oql.ValueSequence;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClauseItem;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm.WhereTermOperatorType;
import com.dravivo.connectionbus.retrieve.requests.InternalOqlGetRequest;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.internal.ICore;
import com.dravivo.core.objectmanagement.SecurityRuntimeException;
import com.dravivo.logging.ILogNode;
import com.dravivo.shared.util.ArrayUtils;
import com.dravivo.shared.util.DateUtils;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.ISession;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/**
 * Transforms where clause
 *
 */
public class WhereClauseMapper
{
	/**
	 * Session source for parsing date strings and for turning InternalGetRequest parameters into
	 * OQL requests.
	 */
	private final IContext context;

	/**
	 * Supplies the original query with its predefined parameter values, the token resolver, the
	 * dependent join collection and the mapper request whose security flags subqueries inherit.
	 */
	private final IQueryMapperStore queryMapperStore;

	/**
	 * Overwritten by every resolved selector location, so it holds only the join element of the
	 * most recently resolved location; read through getLastAddedJoinElement.
	 */
	private JoinClauseElement lastAddedJoinElement;

	/**
	 * Reset to false at the start of every map(WhereClause) call, including the recursive ones,
	 * and then assigned, not OR-ed, from each resolved column definition, so it reflects the last
	 * location resolved.
	 */
	private boolean joinsAdded;

	// The default should come from the query mapper request, but it can be overridden for specific subqueries
	private Boolean doNotCheckSecurity;

	/**
	 * Used only for the debug message written when a string is converted to a numeric column type.
	 */
	private final ILogNode logger;

	/**
	 * Builds the logger and location splitters and creates identifiers from strings or longs in
	 * getDravivoIdentifier.
	 */
	private final ICore core;

	/**
	 * Constructor
	 * @param queryMapperStore
	 */
	public WhereClauseMapper(IQueryMapperStore queryMapperStore)
	{
		// The store must be set first: context and core are both read from it, and the logger can
		// only be obtained once core is set.
		this.queryMapperStore = queryMapperStore;
		this.context = queryMapperStore.getContext();
		this.core = queryMapperStore.getCore();
		logger = core.getLogger("ConnectionBus_Mapping");
	}


	/**
	 * Maps the given where clause item.
	 * @param whereClauseItem
	 * @param nullIfMissing is used when parameter value is missing
	 * @return mapped where clause item (could also be null)
	 */
	public WhereClauseItem map(WhereClauseItem whereClauseItem, boolean nullIfMissing) {
		// Any item that is not a WhereClause is cast to WhereTerm, so only those two item kinds
		// can be passed here.
		if (whereClauseItem instanceof WhereClause) {
			return map((WhereClause) whereClauseItem, nullIfMissing);
		} else {
			return handleWhereTerm((WhereTerm) whereClauseItem, nullIfMissing);
		}
	}

	/**
	 * @param whereClause to map
	 * @param nullIfMissing is used when parameter value is missing
	 * @return mapped where clause (could be null)
	 */
	public WhereClause map(WhereClause whereClause, final boolean nullIfMissing)
	{
		// The flag covers only the clause being mapped; a nested clause resets it again when it
		// recurses, so terms mapped after that nested clause set it anew.
		joinsAdded = false;
		WhereClause mappedWhereClause = new WhereClause(whereClause.getWhereClauseOperatorType());
		// The deny (NOT) flag is copied as is; the operator type is kept through the constructor.
		mappedWhereClause.setDeny(whereClause.mustDeny());
		for (WhereClauseItem whereTermItem : whereClause.getItems()) {
			if (whereTermItem instanceof WhereClause) {
				WhereClause mappedComposedWhereClause = map((WhereClause) whereTermItem, nullIfMissing);
				if (mappedComposedWhereClause != null) {
					// A nested clause that maps to a single item is merged into its parent. Its
					// deny flag is XOR-ed into the item so the negation is not lost: a denied
					// clause around a plain term gives a denied term (false ^ true), and a denied
					// clause around a denied term cancels out (true ^ true = false).
					if (mappedComposedWhereClause.getItems().size() == 1) {
						WhereClauseItem singleItem = mappedComposedWhereClause.getItems().get(0);
						singleItem.setDeny(singleItem.mustDeny() ^ mappedComposedWhereClause.mustDeny());
						mappedWhereClause.addItem(singleItem);
					} else {
						mappedWhereClause.addItem(mappedComposedWhereClause);
					}
				}
			} else if (whereTermItem instanceof WhereTerm) {
				// A term may come back as itself, as a generated replacement clause, or as null
				// when it must be dropped, for example when its parameter is missing and
				// nullIfMissing is set.
				WhereClauseItem mappedItem = handleWhereTerm((WhereTerm)whereTermItem, nullIfMissing);
				if (mappedItem != null) {
					mappedWhereClause.addItem(mappedItem);
				}
			}
		}

		// An empty result becomes null so the caller leaves the clause out. For example, a clause
		// whose terms all used missing parameters with nullIfMissing true maps to null, and a
		// parent clause skips it.
		mappedWhereClause = mappedWhereClause.getItems().size() != 0 ? mappedWhereClause : null;
		return mappedWhereClause;
	}

	/**
	 * @param whereTerm to handle
	 * @param nullIfMissing is used when parameter value is missing
	 * @return mapped where term
	 */
	private WhereClauseItem handleWhereTerm(WhereTerm whereTerm, final boolean nullIfMissing) {

		WhereClauseItem mappedWhereClauseItem = null;

		boolean leftSidePreprocessed = false;

		boolean allowRefinedRightSide = true;

		WhereTermSide side = null;

		// Both sides wrap the same WhereTerm and point at each other, so handling one side can
		// read the other side's id flag, column definition and primitive type.
		WhereTermSideFactory sideFactory = new WhereTermSideFactory(whereTerm);

		WhereTermSide leftSide = sideFactory.getLeftSide();
		WhereTermSide rightSide = sideFactory.getRightSide();

		// The left side is tried as anchor first. If it is a selector location (or a string that
		// maps to a DateTime value), only the right side is handled as a value. Otherwise the
		// right side is tried as anchor and the left side is handled next, so the left value
		// already sees the right side's resolved definition. If neither side is an anchor, both
		// sides are handled as ordinary expressions.
		leftSidePreprocessed = prehandleWhereTermSide(leftSide);
		if (leftSidePreprocessed) {
			side = leftSide;
			handleWhereTermSide(rightSide, nullIfMissing);
		} else {
			leftSidePreprocessed = prehandleWhereTermSide(rightSide);
			handleWhereTermSide(leftSide, nullIfMissing);
			if (leftSidePreprocessed) {
				side = rightSide;
			} else {
				handleWhereTermSide(rightSide, nullIfMissing);
			}
		}

		// The value side's result, kept on the anchor's partner, decides whether the term is kept
		// and whether a generated clause replaces it.
		RightWhereTermHandlingResult otherSideResult = side == null ? null
				: side.otherSide == null ? null : side.otherSide.handlingResult;
		if (otherSideResult != null) {
			// A result built with mustHandle false (missing parameter under nullIfMissing, or a
			// range with no usable bound) turns the whole term into null, so it is dropped.
			allowRefinedRightSide &= otherSideResult.mustHandle;
		}

		// Runs only when an anchor exists and only after the value side was handled. It resolves a
		// location that prehandling left open (throwing if that fails again), registers joins and
		// writes the mapped location into the term.
		if (leftSidePreprocessed) {
			posthandleWhereTermSide(side);
		}

		// The left side's own result is checked as well, which matters when the right side is the
		// anchor and the left side produced the result.
		if (allowRefinedRightSide && (leftSide.handlingResult == null || leftSide.handlingResult.mustHandle)) {
			// Replacement terms were cloned from the term before posthandling rewrote the anchor
			// location, so the mapped non-value sides of the original term are copied into every
			// term of the replacement.
			if (otherSideResult != null && otherSideResult.getWhereClauseItemToReplaceWith() != null) {
				mappedWhereClauseItem = otherSideResult.getWhereClauseItemToReplaceWith();
				replaceNonValueSidesWithMappedSides(mappedWhereClauseItem, whereTerm);
			} else {
				mappedWhereClauseItem = whereTerm;
			}
		}
		mappedWhereClauseItem = ValueParameterizer.parameterize(mappedWhereClauseItem);
		return mappedWhereClauseItem;
	}

	/**
	 * Walks a generated replacement recursively and overwrites each term's non-Value sides with
	 * the original term's sides. Sides that are Values (bounds, sequences, NULL) stay as
	 * generated, so only the column side is brought up to date.
	 */
	private void replaceNonValueSidesWithMappedSides(WhereClauseItem mappedItem, WhereTerm whereTerm) {
		if (mappedItem instanceof WhereTerm) {
			WhereTerm mappedWhereTerm = (WhereTerm) mappedItem;
			if (!(whereTerm.getLeftElementField() instanceof Value)) {
				mappedWhereTerm.setLeftElementField(whereTerm.getLeftElementField());
			}
			if (!(whereTerm.getRightElementField() instanceof Value)) {
				mappedWhereTerm.setRightElementField(whereTerm.getRightElementField());
			}
		} else if (mappedItem instanceof WhereClause) {
			WhereClause mappedWhereClause = (WhereClause) mappedItem;
			for (WhereClauseItem mappedClauseItem : mappedWhereClause.getItems()) {
				replaceNonValueSidesWithMappedSides(mappedClauseItem, whereTerm);
			}
		}
	}

	/**
	 * Decides which side information about tables has effect on or about the handling of the other side
	 * @param side
	 */
	private boolean prehandleWhereTermSide(WhereTermSide side)
	{
		// Marks a side as anchor. Every selector location returns true even if it could not be
		// resolved yet; in that case isHandled stays false and posthandleWhereTermSide tries
		// again. For EXIST terms the location becomes an exists subquery using slash splitting.
		// Otherwise the path is resolved with an INNER join; a null definition marks the side as
		// an id term so the other side's value is handled as an identifier.
		SelectColumn field = side.getField();
		if (field instanceof SelectorLocation) {
			if (WhereTerm.WhereTermOperatorType.EXIST == side.getWhereTerm().getWhereTermOperatorType()) {
				SelectorLocation selectorLocation = (SelectorLocation) field;
				selectorLocation.setLocationSplitter(new SlashLocationSplitter());
				selectorLocation = ExistsLocationMapper.createExistsLocationSubQuery(queryMapperStore, selectorLocation);
				side.setField(selectorLocation);
				side.isHandled = true;
			} else {
				SelectorLocation selectorLocation = (SelectorLocation) field;

				selectorLocation.setLocationSplitter(new ColumnPathLocationSplitter(queryMapperStore.getCore()));

				// The mapped term should be true when the item has a corresponding item
				side.selectorLocationDefinition = QueryColumnItemHandler.handleQueryWhereTermLocation(queryMapperStore, selectorLocation, JoinOperator.JoinOperatorType.INNER);
				if (side.selectorLocationDefinition == null) {
					side.isIdTerm  = true;
					side.isHandled = false;
				} else {
					side.isIdTerm = side.selectorLocationDefinition.isIdLocation();
					side.isHandled = true;
				}
			}
			return true;
		} else if (field instanceof ValueString) {
			// A string side becomes the anchor only when its mapped value reports DateTime type;
			// otherwise the mapped value is discarded, isHandled stays false and the method
			// returns false.
			Value value = handleValue((ValueString) field, false);
			if (value.getPrimitiveType() != null && value.getPrimitiveType() == IMetaPrimitive.PrimitiveType.DateTime) {
				side.setField(value);
				side.isHandled = true;
			}
		}
		return side.isHandled;
	}

	/**
	 * Set the other members of the preprocessed side
	 * @param side
	 */
	private void posthandleWhereTermSide(WhereTermSide side) {

		// Completes the anchor side once the value side has been handled; EXIST subqueries and
		// DateTime string anchors have no definition and are left unchanged.
		SelectColumn field = side.getField();

		if (!side.isHandled) {
			// Second attempt for a location that resolved to null during prehandling; a second
			// null is treated as an error.
			side.selectorLocationDefinition = QueryColumnItemHandler.handleQueryWhereTermLocation(queryMapperStore,
					(SelectorLocation)field, JoinOperator.JoinOperatorType.INNER);
			if (side.selectorLocationDefinition == null) {
				throw new ConnectionBusRuntimeException("Error on creating column definition for location '" + field + "'.");
			}
		}

		if (side.selectorLocationDefinition != null) {
			// A dependent join goes into the collection of the store that owns the definition, or
			// into this mapper's store when the definition has none.
			if (side.selectorLocationDefinition.getDependentJoinElementName() != null) {
				IQueryMapperStore stmntMapperStore = side.selectorLocationDefinition.getQueryMapperStore();
				IDependentJoinCollection djc = stmntMapperStore != null ?
						stmntMapperStore.getDependentJoinCollection() :
							queryMapperStore.getDependentJoinCollection();
				djc.addDependentJoinElement(
						side.selectorLocationDefinition.getDependentJoinElementName(),
						side.selectorLocationDefinition.getJoinElement());
			}
			addJoinElement(side.selectorLocationDefinition.getJoinElement());
			joinsAdded = side.selectorLocationDefinition.joinsAdded();

			// From here the term refers to the mapped location instead of the original selector
			// path.
			side.setField(side.selectorLocationDefinition.getLocation());
		}

		return;
	}

	/**
	 * Transforms given items
	 * @param side
	 * @param nullIfMissing is used when parameter value is missing
	 */
	private void handleWhereTermSide(WhereTermSide side, final boolean nullIfMissing) {

		// A side without a field is left untouched.
		SelectColumn field = side.getField();

		if (field == null) {
			return;
		}

		SelectColumn replacingItem = null;
		boolean isHandled = false;

		// Same EXIST treatment as in prehandling; it is reached when the location is not the
		// anchor, for example when neither side was picked as anchor.
		if (field instanceof SelectorLocation &&
				WhereTerm.WhereTermOperatorType.EXIST == side.getWhereTerm().getWhereTermOperatorType()) {

			isHandled = true;

			SelectorLocation selectorLocation = (SelectorLocation) field;
			selectorLocation.setLocationSplitter(new SlashLocationSplitter());
			selectorLocation = ExistsLocationMapper.createExistsLocationSubQuery(queryMapperStore, selectorLocation);
			replacingItem = selectorLocation;
		} else if (field instanceof ExtendedFunction) {
			ExtendedFunction extendedFunction = (ExtendedFunction) field;
			// RANGEBEGIN/RANGEEND wrap a parameter whose first argument must be a ValueUnknown;
			// that argument replaces the function. Because the side's field is still the function
			// when getRangeSideTerm runs, the generated terms keep the term's own operator. For
			// example x > RANGEBEGIN($r) with range [10, 20] becomes x > 10.
			if (ExtendedFunction.FunctionType.RANGEBEGIN.equals(extendedFunction.getFunctionType()) ||
					ExtendedFunction.FunctionType.RANGEEND.equals(extendedFunction.getFunctionType())) {
				isHandled = true;

				ValueUnknown valueUnknown = (ValueUnknown) extendedFunction.getSelectColumnsIterator().next();
				replacingItem = valueUnknown;

				ParameterValueInfo parameter = queryMapperStore.getOriginalQuery().getPreDefinedParameterValue(valueUnknown.getParameterName());
				// A missing parameter drops the term when nullIfMissing is set, and otherwise
				// compares with NULL.
				if (parameter == null) {
					if (nullIfMissing) {
						side.handlingResult = new RightWhereTermHandlingResult(false);
					} else {
						replacingItem = ValueNull.getInstance();
					}
				} else {
					switch (parameter.getParameterType()) {
					case COMMON:
						throw new ConnectionBusRuntimeException("The parameter '" + valueUnknown.getParameterName() + "' must be of range type.");
					// Each collection element must be a two-element Object[]; RANGEBEGIN takes
					// index 0 and RANGEEND index 1, and the terms are OR-ed. For example
					// [[1,5],[10,20]] with RANGEBEGIN gives (x op 1) OR (x op 10). The loop stops
					// at the first element whose bound is null or unbounded, and an empty result
					// drops the term.
					case COLLECTION:
						List<?> parameterValues = parameter.getCollectionValues();

						WhereClause mappedItems = new WhereClause(WhereClause.WhereClauseOperatorType.OR);
						for (Object item : parameterValues) {
							if (!(item instanceof Object[])) {
								throw new ConnectionBusRuntimeException("Collection parameter '" + valueUnknown.getParameterName() +
										"' doesn't contain correct collection range parameter.");
							}

							Object[] collectionParameter = (Object[]) item;
							if (collectionParameter.length != 2) {
								throw new ConnectionBusRuntimeException("Collection parameter '" + valueUnknown.getParameterName() +
										"' doesn't contain correct collection range parameter.");
							}

							Object fromValue = null;
							Object toValue = null;
							if (ExtendedFunction.FunctionType.RANGEBEGIN.equals(extendedFunction.getFunctionType())) {
								fromValue = collectionParameter[0];
							} else {
								toValue = collectionParameter[1];
							}

							WhereClauseItem mappedItem = mapRangeParameter(side, fromValue, toValue);
							if (mappedItem == null) {
								break;
							}

							mappedItems.addItem(mappedItem);
						}

						if (mappedItems.getItems().size() > 0) {
							side.handlingResult = new RightWhereTermHandlingResult(mappedItems);
						} else {
							side.handlingResult = new RightWhereTermHandlingResult(false);
						}
						break;
					case RANGE:
						// A single range uses value1 for RANGEBEGIN and value2 for RANGEEND; a
						// null or unbounded bound drops the term.
						Object fromValue = null;
						Object toValue = null;
						if (ExtendedFunction.FunctionType.RANGEBEGIN.equals(extendedFunction.getFunctionType())) {
							fromValue = parameter.getRangeValue1();
						} else {
							toValue = parameter.getRangeValue2();
						}
						WhereClauseItem mappedItem = mapRangeParameter(side, fromValue, toValue);
						if (mappedItem != null) {
							side.handlingResult = new RightWhereTermHandlingResult(mappedItem);
						} else {
							side.handlingResult = new RightWhereTermHandlingResult(false);
						}
						break;
					default:
						throw new ConnectionBusRuntimeException("Unsupported paraemeter type: " + parameter.getParameterType());
					}
				}
			}
		} else if (field instanceof Value) {

			// if the other term is id-term, then handle this as id (extending also the security)
			if ( side.getOtherSide().isIdTerm ) {
				isHandled = true;
				replacingItem = handleWhereTermSideIdentifierValue(side,(Value)field,nullIfMissing);
			} else {

				// Named parameters are bound to the original query's predefined values; a
				// ValueUnknown without a name already carries its value and is only
				// type-converted.
				if (field instanceof ValueUnknown) {
					isHandled = true;
					replacingItem = field;

					ValueUnknown fieldValueUnknown = (ValueUnknown) field;

					if (fieldValueUnknown.getParameterName() != null) {
						ParameterValueInfo parameter = queryMapperStore.getOriginalQuery().getPreDefinedParameterValue(fieldValueUnknown.getParameterName());
						if (parameter == null) {
							if (nullIfMissing) {
								side.handlingResult = new RightWhereTermHandlingResult(false);
							} else {
								replacingItem = ValueNull.getInstance();
							}
						} else {
							switch (parameter.getParameterType()) {
							// A collection holding any array element is treated as a set of
							// ranges; otherwise its elements become a value sequence.
							case COLLECTION:

								List<?> collectionValues = parameter.getCollectionValues();
								ValueSequence collection = new ValueSequence(collectionValues.size());

								// Check if the collection contains collection parameters
								boolean hasCollectionParameters = collectionValues.stream().anyMatch((x) -> ArrayUtils.isArray(x));

								if (!hasCollectionParameters) {

									// Null elements are left out of the sequence and only noted,
									// because they need an IS NULL term instead of a value.
									boolean nullParameter = false;
								    for (Object collectionValue : collectionValues) {
								    	if (collectionValue == null) {
								    		nullParameter = true;
								    		continue;
								    	}
								    	// Dates become Timestamps; a Long becomes a Timestamp only
								    	// when the other side's column is a date, for example 0L
								    	// against a date column gives the epoch timestamp.
								    	if ( collectionValue instanceof Date )
								    	{
								    		collectionValue = new Timestamp(((Date)collectionValue).getTime());
								    	}
								    	else
								    	{
								    		IQueryColumnItemHandler itemHandler = side.getOtherSide().selectorLocationDefinition;
								    		if ( itemHandler != null &&
											     itemHandler.isDate() &&
							                     collectionValue instanceof Long)
								    		{
											     collectionValue = new Timestamp((long) collectionValue);
							                }

								    	}
								        collection.addValue(ValueUnknown.getInstanceWithValue(collectionValue));
								    }
									// The operator becomes IN only for more than one value, so a
									// single-element collection keeps the term's own operator such
									// as EQUAL.
									if (collection.size() > 1) {
										side.getWhereTerm().setWhereTermOperatorType(WhereTermOperatorType.IN);
									}
									if (!nullParameter) {
										replacingItem = collection;
									} else {
										// With nulls present the term becomes an OR of the
										// original term holding the sequence and a clone compared
										// with IS NULL. For example [1, null, 2] gives x IN (1,2)
										// OR x IS NULL; a collection of only nulls gives just x IS
										// NULL. The clone is taken before the original receives
										// the sequence and then gets NULL and the IS operator.
										WhereTerm whereTerm = side.getWhereTerm();
										WhereClause whereClause = new WhereClause(WhereClause.WhereClauseOperatorType.OR);
										WhereTerm mappedWhereTerm = whereTerm.clone();

										if (side.useRightSide()) {
											whereTerm.setRightElementField(collection);
											mappedWhereTerm.setRightElementField(ValueNull.getInstance());
										} else {
											whereTerm.setLeftElementField(collection);
											mappedWhereTerm.setLeftElementField(ValueNull.getInstance());
										}
										mappedWhereTerm.setWhereTermOperatorType(WhereTerm.WhereTermOperatorType.IS);
										//If collection contains only null value, skip that collection
										if (collection.size() > 0) {
											whereClause.addItem(whereTerm);
										}
										whereClause.addItem(mappedWhereTerm);

										side.handlingResult = new RightWhereTermHandlingResult(whereClause);
										// The term is replaced as a whole through handlingResult,
										// so the field itself is not replaced.
										replacingItem = null;
									}
								} else {
									// Each non-null element must be a [from, to] pair and becomes
									// from <= x < to; the pairs are OR-ed. For example [[1,5],
									// null] gives (x >= 1 AND x < 5) OR x IS NULL. Scalars mixed
									// with arrays throw, and the loop stops at the first pair with
									// no usable bound.
									WhereClause mappedItems = new WhereClause(WhereClause.WhereClauseOperatorType.OR);
									boolean nullParameter = false;
									for (Object item : collectionValues) {
										if (item == null) {
											nullParameter = true;
											continue;
										}

										if (!(item instanceof Object[])) {
											throw new ConnectionBusRuntimeException("Collection parameter '" + fieldValueUnknown.getParameterName() +
													"' doesn't contain correct collection range parameter.");
										}

										Object[] collectionParameter = (Object[]) item;
										if (collectionParameter.length != 2) {
											throw new ConnectionBusRuntimeException("Collection parameter '" + fieldValueUnknown.getParameterName() +
													"' doesn't contain correct collection range parameter.");
										}

										WhereClauseItem mappedItem = mapRangeParameter(side, collectionParameter[0], collectionParameter[1]);
										if (mappedItem == null) {
											break;
										}

										mappedItems.addItem(mappedItem);
									}
									if (nullParameter) {
										mappedItems.addItem(new WhereTerm(WhereTerm.WhereTermOperatorType.IS, side.getOtherSide().getField(), ValueNull.getInstance()));
									}
									if (mappedItems.getItems().size() > 0) {
										side.handlingResult = new RightWhereTermHandlingResult(mappedItems);
									} else {
										side.handlingResult = new RightWhereTermHandlingResult(false);
									}
								}
								break;
							case RANGE:

								// For example range [10, 20] gives x >= 10 AND x < 20;
								// [Long.MIN_VALUE, 20] gives only x < 20, and a range unbounded at
								// both ends drops the term.
								WhereClauseItem mappedItem = mapRangeParameter(side, parameter.getRangeValue1(), parameter.getRangeValue2());
								if (mappedItem != null) {
									side.handlingResult = new RightWhereTermHandlingResult(mappedItem);
								} else {
									side.handlingResult = new RightWhereTermHandlingResult(false);
								}
								break;
							case COMMON:

								// A null value maps to NULL; a non-null value is converted like
								// collection elements, bound on the parameter and then converted
								// to the other side's column type.
								Object parameterValue = parameter.getValue();

								if (parameterValue == null) {
									replacingItem = ValueNull.getInstance();
								} else {

									if (ArrayUtils.isArray(parameterValue)) {
										throw new ConnectionBusRuntimeException("Common parameter '" + fieldValueUnknown.getParameterName() +
												"' is of type Array which is not supported.");
									} else {

										if ( parameterValue instanceof Date )
										{
											parameterValue = new Timestamp(((Date)parameterValue).getTime());
										}
										else
										{
											IQueryColumnItemHandler itemHandler = side.getOtherSide().selectorLocationDefinition;
											if ( itemHandler != null &&
												 itemHandler.isDate() &&
												 parameterValue instanceof Long)
											{
													parameterValue = new Timestamp((long) parameterValue);
											}
										}

									fieldValueUnknown.setParameterValue(parameterValue);
									// A null result (the other side has no primitive type) keeps
									// the parameter with its bound value as the replacement.
									SelectColumn fieldValue = inferReplacementColumn(side, nullIfMissing, fieldValueUnknown);
									if (fieldValue != null) {
										replacingItem = fieldValue;
									}

									}
								}
								// A single common value cannot feed IN, so IN is turned into
								// EQUAL; this also happens when the value was null.
								if (WhereTermOperatorType.IN.equals(side.getWhereTerm().getWhereTermOperatorType())) {
									side.getWhereTerm().setWhereTermOperatorType(WhereTermOperatorType.EQUAL);
								}
								break;
							default:
								throw new ConnectionBusRuntimeException("Unsupported paraemeter type: " + parameter.getParameterType());
							}
						}
					} else {
						// An unnamed ValueUnknown carries its own value and is only converted to
						// the other side's type.
						SelectColumn fieldValue = inferReplacementColumn(side, nullIfMissing, fieldValueUnknown);
						if (fieldValue != null) {
							replacingItem = fieldValue;
						}
					}
				} else {
					// Other literal values (strings, numbers, dates, sequences) are converted to
					// the type of the column on the other side.
					isHandled = true;
					SelectColumn fieldValue = inferReplacementColumn(side, nullIfMissing, field);
					if (fieldValue != null) {
						replacingItem = fieldValue;
					}
				}
			}
		}


		// Replace the value

		if (isHandled) {
			// A handled replacement takes over the original field's operator type so it is not
			// lost by the swap.
			if (replacingItem != null) {
				if (field.getOperatorType() != null) {
					replacingItem.setOperatorType(field.getOperatorType());
				}
			}
		} else {
			// Sides not handled above (locations, functions, aggregates, CASE, subqueries and
			// plain values without an anchor) go through the general select-column mapping.
			replacingItem = handleSelectColumn(side.getWhereTerm(), field, nullIfMissing);
		}

		// A null replacement leaves the field as it is, for example when handlingResult replaces
		// the whole term or no type conversion applied.
		if (replacingItem != null) {
			side.setField(replacingItem);
		}

	}

	/**
	 * Used to determine which side should be used on the value
	 * @param side
	 * @param nullIfMissing is used when parameter value is missing
	 * @param fieldValue
	 * @return replacing select column item
	 */
	private SelectColumn inferReplacementColumn(WhereTermSide side,
			final boolean nullIfMissing, SelectColumn fieldValue) {
		// Picks a conversion from the other side's primitive type. Numeric types parse strings
		// into the matching numeric value, for example '42' against an Integer column becomes
		// ValueInt 42. Boolean and DateTime use their own converters, and other types get the
		// general value mapping. An unknown type returns null so the caller keeps the field.
		SelectColumn replacingField = null;
		// Based on the other side select only the data type that is of a logical
		// value (something that makes sense according the Dravivo data types)

		IMetaPrimitive.PrimitiveType primitiveType = side.getOtherSide().getPrimitiveType();

		if (primitiveType != null) {
			switch (primitiveType) {
			case Decimal:
			case Float:
			case Integer:
			case Long:
			case Currency:
			case AutoNumber: {
				// The switch variable is copied into a final local so the lambda can capture it.
				final PrimitiveType pt = primitiveType;
				replacingField = handleValues(fieldValue, nullIfMissing, s -> handleNumericValue(s, pt));
				break;
			}
			case Boolean: {
				replacingField = handleValues(fieldValue, nullIfMissing, this::handleBooleanValue);
				break;
			}
			case DateTime: {
				replacingField = handleValues(fieldValue, nullIfMissing, this::handleDateTimeValue);
				break;
			}
			default:
				replacingField = handleValue((Value) fieldValue, nullIfMissing);
				break;
			}
		}
		return replacingField;
	}

	/**
	 * Applies parsing operator for the sequences.
	 *
	 * @param fieldValue
	 * @param nullIfMissing is used when parameter value is missing
	 * @param applier
	 * @return
	 */
	private SelectColumn handleValues(SelectColumn fieldValue, final boolean nullIfMissing, UnaryOperator<SelectColumn> applier) {
		// A single value goes straight to the applier. In a sequence, each named parameter element
		// is first bound to its value (or null/NULL when missing), then converted, and a new
		// sequence is built from the results.
		if(!(fieldValue instanceof ValueSequence))
			return applier.apply(fieldValue);

		List<Value> values = ((ValueSequence<?>)fieldValue).getValues().stream()
				.map( v ->  v instanceof ValueUnknown ? handleValueUnknown((ValueUnknown) v, nullIfMissing) : v)
				.map( v -> (Value) applier.apply(v) )
				.collect(Collectors.toList());

		return new ValueSequence<>(values);
	}

	/**
	 * Transforms given select column representing column with {@link IMetaPrimitive.PrimitiveType.DateTime} type.
	 *
	 * @param source
	 * @return
	 */
	private SelectColumn handleDateTimeValue(SelectColumn source) {
		// Tokens are resolved first. Timestamps come from dates, integers as epoch milliseconds,
		// numeric or date strings, and parameter values. A parameter source is updated in place,
		// any other source is wrapped in a new ValueUnknown, and null is returned when no
		// timestamp can be derived.
		Value value = parseTokens((Value) source);

		ValueUnknown replacement = null;

		Timestamp timestamp = parseDateWhereTerm(value);

		if (timestamp != null) {
			if (source instanceof ValueUnknown) {
				replacement = (ValueUnknown) source;
				replacement.setParameterValue(timestamp);
			} else {
				replacement = ValueUnknown.getInstanceWithValue(timestamp);
			}
		}

		return replacement;
	}

	/**
	 * Transforms given select column representing column with {@link IMetaPrimitive.PrimitiveType.Boolean} type.
	 *
	 * @param source
	 * @return
	 */
	private SelectColumn handleBooleanValue(SelectColumn source) {
		// Strings go through Boolean.parseBoolean, so only 'true' in any letter case is true and
		// 'yes' or '1' become false. Integers and numeric parameters are true only above zero, so
		// 0 and -3 are false. Unsupported inputs give null.
		Value replacement = null;
		if (source instanceof ValueString) {
			String stringValue = ((ValueString)source).getValue();
			Boolean booleanValue = Boolean.parseBoolean(stringValue);
			replacement = ValueBoolean.getInstance(booleanValue);
		} else if (source instanceof ValueInt) {
			ValueInt numericValue = (ValueInt) source;
			boolean val = numericValue.getValue() > 0L;
			replacement = ValueBoolean.getInstance(val);
		} else if (source instanceof ValueUnknown) {
			ValueUnknown unknownValue = (ValueUnknown) source;
			Object value = unknownValue.getParameterValue();
			if (value instanceof Boolean) {
				replacement = unknownValue.setParameterValue(value);
			} else if (value instanceof String) {
				boolean val = Boolean.parseBoolean( (String) value);
				replacement = unknownValue.setParameterValue(val);
			} else if (value instanceof Number) {
				boolean val =  ((Number)value).doubleValue() > 0D;
				replacement = unknownValue.setParameterValue(val);
			}
		}

		return replacement;
	}

	/**
	 * Transforms given select column representing numeric column (accordingly to the specified type).
	 *
	 * @param source
	 * @param primitiveType
	 * @return
	 */
	private SelectColumn handleNumericValue(SelectColumn source, PrimitiveType primitiveType) {
		// Tokens are resolved first, then strings are parsed into the column's numeric type,
		// either as a literal or as a parameter's string payload; non-string payloads are left
		// alone. For example a Long column and parameter payload '15' parse to ValueInt 15, and
		// the parameter is re-bound to 15L.
		Value fieldValue = parseTokens((Value) source);
		SelectColumn replacingField = fieldValue;
		if (fieldValue instanceof ValueString) {
			replacingField = selectColumnWithHandledValue(primitiveType, ((ValueString)fieldValue).getValue());
		} else if (fieldValue instanceof ValueUnknown) {
			ValueUnknown unknownValue = ((ValueUnknown)fieldValue);
			Object value = unknownValue.getParameterValue();
			if (value instanceof String) {
				SelectColumn selectColumn = selectColumnWithHandledValue(primitiveType, (String) value);
				if (selectColumn instanceof ValueNull) {
					// An empty string payload replaces the whole parameter with NULL.
					replacingField = ValueNull.getInstance();
				} else if (selectColumn instanceof ValueUnknown) {
					((ValueUnknown) fieldValue).setParameterValue(((ValueUnknown) selectColumn).getParameterValue());
				} else if (selectColumn instanceof Value) {
					// A parsed literal is unwrapped to its Java number so the original parameter
					// stays in the term with a numeric payload.
					Object val = extractNumericValue((Value) selectColumn);
					replacingField = unknownValue.setParameterValue(val);
				}
			}
		}

		return replacingField;
	}

	/**
	 * Transforms string value to correct column value.
	 * @param primitiveType
	 * @param stringValue
	 * @return
	 */
	private SelectColumn selectColumnWithHandledValue(PrimitiveType primitiveType, String stringValue) {
		if (logger.isDebugEnabled()) {
			logger.debug("The query compares an attribute of type " + primitiveType + " with " +
					"a string. This string (" + stringValue + ") will be converted to a " +
					primitiveType + " type.");
		}

		// A null or empty string compares as NULL rather than failing to parse.
		if (stringValue == null || stringValue.length() == 0) {
			return ValueNull.getInstance();
		}
		SelectColumn selectColumn;
		try {
			selectColumn = parseNumberToValue(stringValue, primitiveType);
		} catch (NumberFormatException e) {
			selectColumn = ValueUnknown.getInstanceWithValue(stringValue);
		}
		return selectColumn;
	}

	/**
	 * Integer, Long and AutoNumber parse as long, Float and Currency as double, Decimal as
	 * BigDecimal. For example '1.5' for an Integer column throws NumberFormatException, which the
	 * caller catches. Other types throw ConnectionBusRuntimeException, which is not caught there.
	 */
	private Value parseNumberToValue(String stringValue, PrimitiveType primitiveType) {
		Value numericValue;
		switch (primitiveType) {
		case Integer:
		case Long:
		case AutoNumber:
			long x = Long.parseLong(stringValue);
			numericValue = new ValueInt(x);
			break;
		case Float:
		case Currency:
			double y = Double.parseDouble(stringValue);
			numericValue = new ValueFloat(y);
			break;
		case Decimal:
			numericValue = new ValueDecimal(new BigDecimal(stringValue));
			break;
		default:
			throw new ConnectionBusRuntimeException(primitiveType + " could not be parsed to a number.");
		}
		return numericValue;
	}

	/**
	 * Helper method for lifting underlying values to numbers, for instance {@link ValueInt} to {@link Long}.
	 * @param selectColumn
	 * @return
	 */
	private Object extractNumericValue(Value selectColumn) {
		// A ValueUnknown is returned as itself, not as its payload.
		if (selectColumn instanceof ValueInt)
			return ((ValueInt) selectColumn).getValue();

		if (selectColumn instanceof ValueFloat)
			return ((ValueFloat) selectColumn).getValue();

		if (selectColumn instanceof ValueDecimal)
			return ((ValueDecimal)selectColumn).value();

		if (selectColumn instanceof ValueUnknown)
			return selectColumn;

		throw new ConnectionBusRuntimeException(selectColumn.getPrimitiveType() + " could not be parsed to a number.");
	}

	/**
	 * Returns new where clause item based on the range types. This helper method checks whether the values on the start and end
	 * positions are valid and returns new where clause with the terms.
	 *
	 * @param side
	 * @param startValue
	 * @param endValue
	 * @return
	 */
	private WhereClauseItem mapRangeParameter(WhereTermSide side, Object startValue, Object endValue) {

		// The start bound is inclusive (>=) and the end bound exclusive (<); a sentinel such as
		// Long.MIN_VALUE, Long.MAX_VALUE or an infinity means that end is open. For example [5,
		// Long.MAX_VALUE] gives only x >= 5, [5, 9] gives x >= 5 AND x < 9, and two open ends give
		// null.
		WhereTerm startTerm = null;
		WhereTerm endTerm = null;

		if (startValue != null && isValidStartParameterValue(startValue)) {
			startTerm = getRangeSideTerm(side, startValue, WhereTerm.WhereTermOperatorType.GREATER_OR_EQUAL);
		}

		if (endValue != null && isValidEndParameterValue(endValue)) {
			endTerm = getRangeSideTerm(side, endValue, WhereTerm.WhereTermOperatorType.LESS);
		}
		WhereClauseItem mappedItem = null;

		if (startTerm != null) {

			if (endTerm != null) {
				WhereClause mappedItems = new WhereClause(WhereClause.WhereClauseOperatorType.AND);
				mappedItems.addItem(startTerm);
				mappedItems.addItem(endTerm);
				mappedItem = mappedItems;
			} else {
				mappedItem = startTerm;
			}

		} else {
			if (endTerm != null) {
				mappedItem = endTerm;
			}
		}

		return mappedItem;
	}

	/**
	 *
	 * @param side
	 * @param value
	 * @param operatorType
	 * @return
	 */
	private WhereTerm getRangeSideTerm(WhereTermSide side, Object value, WhereTerm.WhereTermOperatorType operatorType) {

		// Each bound gets the same date handling as single values: Dates become Timestamps, and
		// Longs do too when the other side is a date column.
		if (value instanceof Date)
		{
			value = new Timestamp(((Date)value).getTime());
		}
		else
		{
			IQueryColumnItemHandler itemHandler = side.getOtherSide().selectorLocationDefinition;
			if ( itemHandler != null &&
				 itemHandler.isDate() &&
				 value instanceof Long )
			{
					value = new Timestamp((long) value);
			}
		}

		// The term is cloned so each bound gets its own term. A side that is still a
		// RANGEBEGIN/RANGEEND function keeps the query's own operator instead of >= or <.
		WhereTerm sideTerm = side.getWhereTerm().clone();
		if (!(side.getField() instanceof ExtendedFunction)) {
			sideTerm.setWhereTermOperatorType(operatorType);
		}

		ValueUnknown unknownValue = null;
		if (side.useRightSide()) {
			// A function side is unwrapped to its parameter argument in the clone; the value side
			// must therefore be a ValueUnknown, directly or as the function's first argument.
			if (sideTerm.getRightElementField() instanceof ExtendedFunction) {
				unknownValue = (ValueUnknown) ((ExtendedFunction) sideTerm.getRightElementField()).getSelectColumnsIterator().next();
				sideTerm.setRightElementField(unknownValue);
			} else {
				unknownValue = (ValueUnknown) sideTerm.getRightElementField();
			}
		} else {
			if (sideTerm.getLeftElementField() instanceof ExtendedFunction) {
				unknownValue = (ValueUnknown) ((ExtendedFunction) sideTerm.getLeftElementField()).getSelectColumnsIterator().next();
				sideTerm.setLeftElementField(unknownValue);
			} else {
				unknownValue = (ValueUnknown) sideTerm.getLeftElementField();
			}
		}

		unknownValue.setParameterValue(value);
		return sideTerm;
	}

	/**
	 * Checks if the given value is valid for the where clause item start position
	 *
	 * @param value
	 * @return true if value is valid
	 */
	private boolean isValidStartParameterValue(Object value) {
		// Long.MIN_VALUE, negative infinity or a BigDecimal whose longValue() equals
		// Long.MIN_VALUE means the range has no lower bound.
		if (value instanceof Long) {
			if (value.equals(Long.MIN_VALUE)) {
				return false;
			}
		} else if (value instanceof Double) {
			if (value.equals(Double.NEGATIVE_INFINITY)) {
				return false;
			}
		} else if (value instanceof BigDecimal) {
			if (((BigDecimal) value).longValue() == Long.MIN_VALUE) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks if given value is valid for the where clause item end position.
	 *
	 * @param value
	 * @return true if value is valid
	 */
	private boolean isValidEndParameterValue(Object value) {
		// Long.MAX_VALUE, positive infinity or a BigDecimal whose longValue() equals
		// Long.MAX_VALUE means the range has no upper bound.
		if (value instanceof Long) {
			if (value.equals(Long.MAX_VALUE)) {
				return false;
			}
		} else if (value instanceof Double) {
			if (value.equals(Double.POSITIVE_INFINITY)) {
				return false;
			}
		} else if (value instanceof BigDecimal) {
			if (((BigDecimal) value).longValue() == Long.MAX_VALUE) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Translates a value that represents a Dravivo identifier (or is casted directly into the value) to Long.
	 * Set the id type to the table so the OQL query mapper can be forced to use this id in the table.
	 *
	 * Note that similar code can be found in the entity schema mapper. The difference is that in this class the side that is tested is
	 * the one that has an Id attribute on different entity than the query is using.
	 *
	 * @param side
	 * @param value
	 * @param nullIfMissing is used when parameter value is missing
	 */
	private SelectColumn handleWhereTermSideIdentifierValue(WhereTermSide side, Value value, final boolean nullIfMissing) {

		// Set from the first identifier met; it drives the entity rename and the security lookup
		// at the end.
		String idObjectType = null;

		SelectColumn replacingColumn = value;

		// Every element of a literal sequence must convert to an identifier, else the call throws;
		// the ids become ValueInt longs. An empty sequence is kept as it is.
		if (value instanceof ValueSequence) {

			List<IDravivoIdentifier> ids = getDravivoIdentifiers((ValueSequence<?>) value);
			if (ids.size() > 0) {

				ValueSequence<ValueInt> valueSequence = new ValueSequence<ValueInt>(ids.size());

				boolean firstItem = true;
				for (IDravivoIdentifier identifier : ids) {
					if (firstItem) {
						// Set only the first item type because it should be the same for all the id's that can be in the collection.
						idObjectType = identifier.getObjectType();
						firstItem = false;
					}
					valueSequence.addValue(new ValueInt(identifier.toLong()));
				}
				replacingColumn = valueSequence;
			}

		} else if (value instanceof ValueUnknown) {
			ValueUnknown unknownValue = (ValueUnknown) value;

			if (unknownValue.getParameterName() != null) {

				ParameterValueInfo parameter = queryMapperStore.getOriginalQuery().getPreDefinedParameterValue(unknownValue.getParameterName());
				// A missing id parameter drops the term when nullIfMissing is set, and otherwise
				// compares with NULL.
				if (parameter == null) {
					if (nullIfMissing) {
						side.handlingResult = new RightWhereTermHandlingResult(false);
					} else {
						replacingColumn = ValueNull.getInstance();
					}
				} else if (parameter.getParameterType().equals(ParameterType.COLLECTION)) {
					// Collection elements are sorted into three groups: plain ids (Long or
					// IDravivoIdentifier) go into one sequence, each InternalGetRequest becomes a
					// mapped subquery, and nulls are only noted. Any other element type throws.
					List<?> collectionValues = parameter.getCollectionValues();
					boolean nullParameter = false;

					ValueSequence<ValueUnknown> originalColumn = new ValueSequence<ValueUnknown>(collectionValues.size());
					List<SelectColumn> subSelect = new ArrayList<SelectColumn>();
					boolean firstItem = true;
					for (Object colValue : collectionValues) {
						if (colValue == null ) {
							nullParameter = true;
							continue;
						}

						if (colValue instanceof InternalGetRequest) {

							InternalGetRequest originalRequest = (InternalGetRequest) colValue;
							try {
								InternalOqlGetRequest getRequest = originalRequest.getSuitableRequest(context);
								getRequest.setExecutionContext(originalRequest.getExecutionContext());
								// The supplier passed to getSelectQuery throws if it is ever
								// called.
								SelectQuery subQuery = getRequest.getParsedQuery().getSelectQuery(() -> {
									throw new DravivoRuntimeException("Should not get here");
								});
								SubQuery subQueryColumn = new SubQuery(subQuery);
								subSelect.add(handleSelectColumn(side.getWhereTerm(), subQueryColumn, false));
							} catch (ConnectionBusException e) {
								throw new ConnectionBusRuntimeException(e);
							}

						} else if (colValue instanceof Long) {

							originalColumn.addValue(ValueUnknown.getInstanceWithValue(colValue));

						} else if (colValue instanceof IDravivoIdentifier) {

							IDravivoIdentifier identifier = (IDravivoIdentifier) colValue;
							if (firstItem) {
								// Set only the first item type because it should be the same for all the id's that can be in the collection.
								idObjectType = identifier.getObjectType();
								firstItem = false;
							}

							originalColumn.addValue(ValueUnknown.getInstanceWithValue(identifier.toLong()));

						} else {
							throw new ConnectionBusRuntimeException("Unknown ID parameter must be of type IDravivoIdentifier, not '" +  colValue.getClass() + "'.");
						}
					}

					//should break down the collection for original and sub-queries
					WhereClause mappedItems = new WhereClause(WhereClause.WhereClauseOperatorType.OR);
					if (originalColumn.size() > 0) {
						WhereTerm mappedWhereTerm = side.getWhereTerm().clone();
						mappedItems.addItem(mappedWhereTerm);
						if (side.useRightSide()) {
							mappedWhereTerm.setRightElementField(originalColumn);
						} else {
							mappedWhereTerm.setLeftElementField(originalColumn);
						}
						if (originalColumn.size() > 1) {
							mappedWhereTerm.setWhereTermOperatorType(WhereTermOperatorType.IN);
						}
					}

					if (subSelect.size() > 0) {
						for (SelectColumn subColumn : subSelect) {
							WhereTerm mappedWhereTerm = side.getWhereTerm().clone();
							mappedItems.addItem(mappedWhereTerm);
							if (side.useRightSide()) {
								mappedWhereTerm.setRightElementField(subColumn);
							} else {
								mappedWhereTerm.setLeftElementField(subColumn);
							}
							mappedWhereTerm.setWhereTermOperatorType(WhereTermOperatorType.IN);
						}
					}

					if (nullParameter) {
						WhereTerm mappedWhereTerm = side.getWhereTerm().clone();
						mappedItems.addItem(mappedWhereTerm);
						if (side.useRightSide()) {
							mappedWhereTerm.setRightElementField(ValueNull.getInstance());
						} else {
							mappedWhereTerm.setLeftElementField(ValueNull.getInstance());
						}
						mappedWhereTerm.setWhereTermOperatorType(WhereTerm.WhereTermOperatorType.IS);
					}

					// When only one branch exists, its operator and value are put back on the
					// original term instead of adding a one-item clause; a single id keeps the
					// term's operator.
					if (mappedItems.getItems().size() == 1) {
						//should erase already broken down where clause and put entire collection to delegate
						WhereTerm firstWhereTerm = mappedItems.getFirstWhereTerm();

						side.getWhereTerm().setWhereTermOperatorType(firstWhereTerm.getWhereTermOperatorType());
						replacingColumn = side.useRightSide() ? firstWhereTerm.getRightElementField() : firstWhereTerm.getLeftElementField();
					} else {
						side.handlingResult = new RightWhereTermHandlingResult(mappedItems);
						replacingColumn = null;
					}
				} else {

					// A non-collection value may be a get request, mapped into an IN subquery, a
					// null (NULL), a raw Long id or an identifier bound as its long value; any
					// other type throws.
					Object refId = parameter.getValue();

					if (refId instanceof InternalGetRequest) {
						InternalGetRequest internalGetRequest = (InternalGetRequest) refId;
						try {
							InternalOqlGetRequest getRequest = internalGetRequest.getSuitableRequest(context);
							SelectQuery subQuery = getRequest.getParsedQuery().getSelectQuery(() -> {
								throw new DravivoRuntimeException("Should not get here");
							});
							SubQuery subQueryColumn = new SubQuery(subQuery);
							replacingColumn = handleSelectColumn(side.getWhereTerm(), subQueryColumn, false);
							side.getWhereTerm().setWhereTermOperatorType(WhereTerm.WhereTermOperatorType.IN);
						} catch (ConnectionBusException e) {
							throw new ConnectionBusRuntimeException(e);
						}
					} else if (refId == null) {
						replacingColumn = ValueNull.getInstance();
					} else if (refId instanceof Long) {
						replacingColumn = unknownValue.setParameterValue(refId);
					} else if (refId instanceof IDravivoIdentifier) {
						IDravivoIdentifier identifier = (IDravivoIdentifier) refId;
						idObjectType = identifier.getObjectType();
						unknownValue.setParameterValue(identifier.toLong());
					} else {
						throw new ConnectionBusRuntimeException("Unknown ID parameter must be of type IDravivoIdentifier, not '" +
								refId.getClass() + "'.");
					}
				}
			}
		} else if (value instanceof ValueNull) {

			replacingColumn = value;

		} else {

			// A literal is resolved as a token and then converted to an identifier, and its long
			// value replaces the literal.
			value = parseTokens(value);
			IDravivoIdentifier dravivoIdentifier = getDravivoIdentifier(value);
			idObjectType = dravivoIdentifier.getObjectType();
			replacingColumn = new ValueInt(dravivoIdentifier.toLong());
		}

		// When the first FROM location's unique name is '?', it is renamed to the identifier's
		// object type. The store's FROM-location map is re-keyed from '?' to that type, so the
		// query takes its entity from the id.
		if (idObjectType != null) {
			FromClause fromClause = queryMapperStore.getOriginalQuery().getFrom();
			if (fromClause.getElements().size() > 0) {
				Location targetLocation = (Location) fromClause.getElements().get(0);
				if (targetLocation.getUniqueName().equals("?")) {
					targetLocation.setName(idObjectType);
					Map<String, MetaObjectInfo> originalQueryFromLocations = queryMapperStore.getOriginalQueryFromLocations();
					FromLocation fromLocationPart = originalQueryFromLocations.get("?").getFromLocation();
					fromLocationPart.setName(idObjectType);

					originalQueryFromLocations.remove("?");
					queryMapperStore.putOriginalQueryFromLocation(idObjectType, fromLocationPart);
				}
			}

			// Now does the secured attribute belong to the related entity specified by the id?
			ColumnDefinition colDef = side.getOtherSide().selectorLocationDefinition;
			if (colDef != null && colDef.getLocation() != null) {
				setSecuredAssociatedMetaobject(colDef.getLocation(), idObjectType);
			} else {
				SelectColumn otherSideField = side.getOtherSide().getField();
				if( otherSideField != null ) {
					setSecuredAssociatedMetaobject(otherSideField, idObjectType);
				}
			}
		}

		return replacingColumn;
	}

	/**
	 * Only security column infos that have an association and no associated meta object yet are
	 * changed. They get the id's persistable meta object when it is a subclass of the
	 * association's parent or child; infos that already have one are left as they are.
	 */
	private void setSecuredAssociatedMetaobject(SelectColumn otherSideField, String idObjectType) {
		Set<SelectColumnInfo> selectColumnInfos = otherSideField.getSecurityColumnNames();
		if (selectColumnInfos != null) {
			for (SelectColumnInfo selectColumnInfo : selectColumnInfos) {
				if (selectColumnInfo.getAssociation() != null && selectColumnInfo.getAssociatedMetaobject() == null) {
					IMetaObject mo = queryMapperStore.getDomainModelUtil().getPersistableMetaObject(idObjectType);
					IMetaAssociation assoc = selectColumnInfo.getAssociation();
					if (mo.isSubClassOf(assoc.getParent()) || mo.isSubClassOf(assoc.getChild())) {
						selectColumnInfo.setAssociatedMetaobject(mo);
					}
				}
			}
		}
	}

	/**
	 *
	 * @param whereTerm
	 * @param selectColumn
	 * @param nullIfMissing is used when parameter value is missing
	 */
	public SelectColumn handleSelectColumn(WhereTerm whereTerm, SelectColumn selectColumn, final boolean nullIfMissing) {

		// Type checks run in this order, so a column that is both a WhereClauseItem and a Value is
		// mapped as a where clause item. Unknown column kinds are returned unchanged.
		if (selectColumn instanceof SelectorLocation) {
			return handleSelectorLocation((SelectorLocation)selectColumn);
		} else if (selectColumn instanceof AggregateExpr) {
			return handleAggregateExpr(whereTerm,(AggregateExpr)selectColumn);
		} else if (selectColumn instanceof SelectColumnGroup) {
			return handleSelectColumnGroup(whereTerm, (SelectColumnGroup)selectColumn, nullIfMissing);
		} else if (selectColumn instanceof ExtendedFunction) {
			return handleExtendedFunction(whereTerm, (ExtendedFunction)selectColumn, nullIfMissing);
		} else if (selectColumn instanceof CaseExpr) {
			return handleCaseExpr(whereTerm, (CaseExpr)selectColumn);
		} else if (selectColumn instanceof WhereClauseItem) {
			return map((WhereClauseItem)selectColumn, nullIfMissing);
		} else if (selectColumn instanceof SubQuery) {
			return handleSubQuery(whereTerm, (SubQuery)selectColumn);
		} else if (selectColumn instanceof Value) {
			return handleValue((Value)selectColumn, nullIfMissing);
		} else {
			return selectColumn;
		}
	}

	/**
	 *
	 * @param whereTerm
	 * @param listIterator
	 * @param nullIfMissing is used when parameter value is missing
	 */
	private void handleSelectColumnsIterator(WhereTerm whereTerm, ListIterator<SelectColumn> listIterator, final boolean nullIfMissing)
	{
		// Replaces each element in place. An element that maps to null, such as a missing
		// parameter under nullIfMissing, is removed from the list.
		while (listIterator.hasNext()) {

			SelectColumn selectColumn = listIterator.next();

			selectColumn = handleSelectColumn(whereTerm, selectColumn, nullIfMissing);

			if (selectColumn != null) {
				listIterator.set(selectColumn);
			} else {
				listIterator.remove();
			}
		}
	}

	/**
	 *
	 * @param selectorLocation
	 * @return
	 */
	private SelectColumn handleSelectorLocation(SelectorLocation selectorLocation)
	{
		// Same steps as posthandling a location: resolve with an INNER join, register a dependent
		// join in the owning store, record the join and return the mapped location.
		selectorLocation.setLocationSplitter(new ColumnPathLocationSplitter(queryMapperStore.getCore()));

		ColumnDefinition columnDefinition = QueryColumnItemHandler.handleQueryWhereTermLocation(queryMapperStore,
				selectorLocation, JoinOperator.JoinOperatorType.INNER);

		if (columnDefinition.getDependentJoinElementName() != null) {
			IQueryMapperStore stmntMapperStore = columnDefinition.getQueryMapperStore();
			IDependentJoinCollection djc = stmntMapperStore != null ?
			                                stmntMapperStore.getDependentJoinCollection() :
			                                queryMapperStore.getDependentJoinCollection();
			djc.addDependentJoinElement(
					columnDefinition.getDependentJoinElementName(),
					columnDefinition.getJoinElement());
		}
		addJoinElement(columnDefinition.getJoinElement());
		joinsAdded = columnDefinition.joinsAdded();
		return columnDefinition.getLocation();
	}

	/**
	 *
	 * @param whereTerm
	 * @param aggregateExpr
	 * @return
	 */
	private SelectColumn handleAggregateExpr(WhereTerm whereTerm, AggregateExpr aggregateExpr) {
		// nullIfMissing is false inside aggregates, so a missing parameter becomes NULL instead of
		// removing the expression.
		aggregateExpr.setExpr(handleSelectColumn(whereTerm, aggregateExpr.getExpr(), false));
		return aggregateExpr;
	}

	/**
	 * @param whereTerm
	 * @param selectColumnGroup
	 * @param nullIfMissing is used for missing parameters
	 * @return
	 */
	private SelectColumnGroup handleSelectColumnGroup(WhereTerm whereTerm, SelectColumnGroup selectColumnGroup, final boolean nullIfMissing) {
		handleSelectColumnsIterator(whereTerm, selectColumnGroup.getColumns().listIterator(), nullIfMissing);
		return selectColumnGroup;
	}

	/**
	 *
	 * @param whereTerm
	 * @param extendedFunction
	 * @param nullIfMissing
	 */
	private ExtendedFunction handleExtendedFunction(WhereTerm whereTerm, ExtendedFunction extendedFunction, final boolean nullIfMissing) {
		// Arguments are mapped first. DATEPART and DATEDIFF then get their first argument turned
		// into a timestamp and the session time zone appended, unless the last argument is already
		// a TimeZone, so mapping the same function twice does not add a second zone.
		handleSelectColumnsIterator(whereTerm, extendedFunction.getSelectColumnsIterator(), nullIfMissing);
		if (ExtendedFunction.FunctionType.DATEPART.equals(extendedFunction.getFunctionType()) ||
				ExtendedFunction.FunctionType.DATEDIFF.equals(extendedFunction.getFunctionType())) {
			convertFirstParameterToDate(extendedFunction.getSelectColumnsIterator());
			List<Object> arguments = extendedFunction.getArguments();
            if( arguments.isEmpty() || !(arguments.get(arguments.size() - 1) instanceof TimeZone) ) {
                extendedFunction.addItem(getSessionTimeZone());
            }
		}

		return extendedFunction;
	}

	/**
	 * This method converts the first parameter to date if needed. Is needed for datepart and datediff.
	 *
	 * @param listIterator
	 */
	private void convertFirstParameterToDate(ListIterator<SelectColumn> listIterator) {
			// Only the first argument is looked at. Integers and numeric strings are epoch
			// milliseconds, so 86400000 becomes the timestamp one day after the epoch. A parameter
			// is replaced by a new ValueUnknown with the same name and a Timestamp value; a
			// non-numeric string throws NumberFormatException.
			if (listIterator.hasNext()) {
				SelectColumn item = listIterator.next();
				if (item instanceof Value) {
					if (item instanceof ValueInt) {
						ValueInt valueInt = (ValueInt) item;
						listIterator.set(ValueUnknown.getInstanceWithValue(new Timestamp(valueInt.getValue())));
					} else if (item instanceof ValueString) {
						long date = Long.parseLong(((ValueString) item).getValue());
						listIterator.set(ValueUnknown.getInstanceWithValue(new Timestamp(date)));
					} else if (item instanceof ValueUnknown) {
						ValueUnknown valueUnknown = (ValueUnknown) item;

						if (valueUnknown.getParameterValue() instanceof Number) {
							long date = ((Number) valueUnknown.getParameterValue()).longValue();
							listIterator.set(new ValueUnknown(valueUnknown.getParameterName()).setParameterValue(new Timestamp(date)));
						} else if (valueUnknown.getParameterValue() instanceof String) {
							long date = Long.parseLong((String) valueUnknown.getParameterValue());
							listIterator.set(new ValueUnknown(valueUnknown.getParameterName()).setParameterValue(new Timestamp(date)));
						}
					}
				}
			}
	}

	/**
	 * @param whereTerm
	 * @param caseExpr
	 * @return
	 */
	private SelectColumn handleCaseExpr(WhereTerm whereTerm, CaseExpr caseExpr) {
		// Switch, WHEN, THEN and ELSE parts are all mapped with nullIfMissing false, so missing
		// parameters become NULL and no branch loses an expression.
		if (caseExpr.getSwitchExpr() != null) {
			caseExpr.setSwitchExpr(handleSelectColumn(whereTerm, caseExpr.getSwitchExpr(), false));
		}
		for (WhenClause whenClause : caseExpr.getWhenClauses()) {
			whenClause.setWhenExpr(handleSelectColumn(whereTerm, whenClause.getWhenExpr(), false));
			whenClause.setThenExpr(handleSelectColumn(whereTerm, whenClause.getThenExpr(), false));
		}
		if (caseExpr.getElseExpr() != null) {
			caseExpr.setElseExpr(handleSelectColumn(whereTerm, caseExpr.getElseExpr(), false));
		}

		return caseExpr;
	}

	/**
	 *
	 * @param whereTerm
	 * @param subQuery
	 * @return
	 */
	private SubQuery handleSubQuery(WhereTerm whereTerm, SubQuery subQuery) {

		// The subquery is mapped by a nested QueryMapper run whose parent is this store.
		SelectQuery originalQuery = queryMapperStore.getOriginalQuery();
		InternalRetrievalSchema internalRetrievalSchema = new InternalRetrievalSchema();
		// Association depth -1 is passed for the subquery's retrieval schema.
		internalRetrievalSchema.setAssociationDepth(-1);

		SelectQuery query = subQuery.getQuery();


		// The subquery reads parameters from the outer query's predefined values, so the same
		// parameter names resolve in both.
		query.setPreDefinedParameterValues(originalQuery.getPreDefinedParameterValues());

		QueryMapperRequest queryMapperRequest = new QueryMapperRequest(queryMapperStore, query);
		queryMapperRequest.setRetrievalSchema(internalRetrievalSchema);
		queryMapperRequest.setResultType(ResultType.RAW);
		queryMapperRequest.setParentQueryMapperStore(queryMapperStore);
		// Object-access CASE expressions are turned off for the subquery, the result-restriction
		// and order-by-access flags come from the parent request, and security checking follows
		// this mapper's override.
		queryMapperRequest.setMustAddObjectAccessCaseExpressions(false);
		queryMapperRequest.setDoNotRestrictResultsBySecurity(
			queryMapperStore.getQueryMapperRequest().doNotRestrictResultsBySecurity());
		queryMapperRequest.setSecurityDisabled(isDoNotCheckSecurity());
		queryMapperRequest.setEnableOrderByEntityAccess(queryMapperStore.getQueryMapperRequest().isEnableOrderByEntityAccess());

		if (whereTerm != null)
			queryMapperRequest.setConstraintsQuery(whereTerm.isConstraintsQueryTerm());

		QueryInstance queryInstances = QueryMapper.getQueryInstances(queryMapperRequest);
		// No query instance is reported as missing access rights for the subquery.
		if (queryInstances == null) {
			throw new SecurityRuntimeException("No access rights for subquery [" + query + "]");
		} else {
			subQuery.setQuery(queryInstances.getQuery());

			// For constraint terms the subquery's meta object access ids are stored on the term
			// for later security handling.
			if (whereTerm != null && whereTerm.isConstraintsQueryTerm())
				whereTerm.setMetaobjectAccessIds(queryInstances.getMetaobjectAccessIds());
		}

		return subQuery;
	}

	/**
	 *
	 * @param value
	 * @param nullIfMissing is used when parameter value is missing
	 * @return
	 */
	private Value handleValue(Value value, final boolean nullIfMissing) {
		// Tokens are resolved for everything except parameters. Strings become string parameters,
		// ValueDate becomes a timestamp parameter, named parameters are bound (or become null/NULL
		// when missing), and sequences get their parameters bound. The operator type is carried
		// over before the value goes through ValueParameterizer.
		Value mappedValue = value;

		if (!(mappedValue instanceof ValueUnknown)) {
			mappedValue = parseTokens(mappedValue);
		}

		if (mappedValue instanceof ValueString) {
			mappedValue = ValueUnknown.getInstanceWithValue(((ValueString)mappedValue).getValue());
		} else if (mappedValue instanceof ValueDate) {
			Timestamp timestamp = parseDateWhereTerm(mappedValue);
			if (timestamp != null) {
				mappedValue = ValueUnknown.getInstanceWithValue(timestamp);
			}
		} else if (mappedValue instanceof ValueUnknown) {
			mappedValue = handleValueUnknown((ValueUnknown) mappedValue, nullIfMissing);
		} else if (mappedValue instanceof ValueSequence) {
			mappedValue = (Value) handleValues(mappedValue, nullIfMissing, UnaryOperator.identity());
		}

		if (mappedValue != null) {
			if (value.getOperatorType() != null) {
				mappedValue.setOperatorType(value.getOperatorType());
			}
		}
		mappedValue = ValueParameterizer.parameterize(mappedValue);
		return mappedValue;
	}

	/**
	 *
	 * @param unknownValue
	 * @param nullIfMissing is used when parameter value is missing
	 * @return
	 */
	private Value handleValueUnknown(ValueUnknown unknownValue, final boolean nullIfMissing) {
		// An unnamed ValueUnknown is returned untouched. A missing named parameter gives null when
		// nullIfMissing is set, so the caller can drop it, and NULL otherwise. A found value is
		// bound with Dates turned into Timestamps.
		Value mappedValue = unknownValue;
		if (unknownValue.getParameterName() != null) {
			ParameterValueInfo parameter = queryMapperStore.getOriginalQuery().getPreDefinedParameterValue(unknownValue.getParameterName());
			if (parameter == null) {
				if (nullIfMissing) {
					mappedValue = null;
				} else {
					mappedValue = ValueNull.getInstance();
				}
			} else {
				Object value = parameter.getValue();
				if (value instanceof Date) {
					value = new Timestamp(((Date) value).getTime());
				}
				((ValueUnknown)mappedValue).setParameterValue(value);
			}
		}
		return mappedValue;
	}

	/**
	 * Defines actions which have to be done on the other side of the where clause term.
	 */
	private class RightWhereTermHandlingResult {

		boolean mustHandle;
		private WhereClauseItem whereClauseItemToReplaceWith;

		RightWhereTermHandlingResult(boolean mustHandle) {
			this.mustHandle = mustHandle;
		}

		RightWhereTermHandlingResult(WhereClauseItem whereClauseItemToReplaceWith) {
			this.whereClauseItemToReplaceWith = whereClauseItemToReplaceWith;
			this.mustHandle = true;
		}

		public final WhereClauseItem getWhereClauseItemToReplaceWith() {
			return whereClauseItemToReplaceWith;
		}

		/**
		 * Shows the replacement when there is one, else the must-handle flag.
		 */
		@Override
		public String toString() {
			return whereClauseItemToReplaceWith != null ? whereClauseItemToReplaceWith.toString() : "must-handle: " + mustHandle;
		}

	}

	/**
	 *
	 * @param valueElement
	 * @return
	 */
	private Value parseTokens(Value valueElement) {
		// Resolves tokens in a single value or in each element of a sequence; nullIfMissing is
		// false, so missing sequence parameters become NULL.
		return (Value) handleValues(valueElement, false, s -> resolveToken((Value) s));
	}

	/**
	 *
	 * @param value
	 * @return
	 */
	private Timestamp parseDateWhereTerm(Value value) {
		// Integer inputs and numeric strings are read as epoch milliseconds; other strings are
		// parsed as date text. Types not listed, such as ValueBoolean, give null.
		Timestamp timestamp = null;
		if (value instanceof ValueDate) {
			timestamp = new Timestamp(((ValueDate) value).getValue().getTime());
		} else if (value instanceof ValueInt) {
			timestamp = new Timestamp(((ValueInt) value).getValue());
		} else if (value instanceof ValueString) {
			timestamp = parseToTimestamp(((ValueString)value).getValue());
		} else if (value instanceof ValueUnknown) {
			ValueUnknown vu = (ValueUnknown) value;
			if (vu.getParameterValue() instanceof String) {
				timestamp = parseToTimestamp((String)vu.getParameterValue());
			} else if (vu.getParameterValue() instanceof Integer) {
				timestamp = new Timestamp((Integer)vu.getParameterValue());
            } else if (vu.getParameterValue() instanceof Long) {
                timestamp = new Timestamp((Long)vu.getParameterValue());
            } else if (vu.getParameterValue() instanceof Date) {
                timestamp = new Timestamp(((Date)vu.getParameterValue()).getTime());
			}
		}
		return timestamp;
	}

	/**
	 *
	 * @param stringValue
	 * @return
	 */
	private Timestamp parseToTimestamp(String stringValue)
	{
		// A string is tried first as epoch milliseconds, for example '0' gives the epoch. Any
		// other text is parsed in the session time zone, and text that parses to no date throws.
		try	{
			return new Timestamp(Long.parseLong(stringValue));
		} catch (NumberFormatException e) {
			ZonedDateTime parsedDate = DateUtils.parseDateIntoZonedDateTime(stringValue, getSessionTimeZone(context));
			if (parsedDate == null) {
				throw new ConnectionBusRuntimeException("The value '" + stringValue + "' does not have a valid date time format.");
			} else {
				return Timestamp.from(parsedDate.toInstant());
			}
		}
	}

	/**
	 * Returns the timezone indicated in the context's current session
	 * @param context
	 * @return timezone indicated in the context's current session. UTC if not found.
	 */
	private static TimeZone getSessionTimeZone( IContext context ) {
		// Falls back to UTC when there is no session or the session has no time zone.
		ISession session = context.getSession();
		if (session != null) {
			TimeZone tz = session.getTimeZone();
			if (tz != null) {
				return tz;
			}
		}
		return getUtcTimeZone();
	}

	/**
	 * Returns the timezone indicated in the session of the queryMapperStore's context
	 * @return timezone indicated in the session, or UTC otherwise
	 */
    private TimeZone getSessionTimeZone() {
        // Same fallback as the static variant, but it reads the session from the store's context
        // on each call.
        ISession session = queryMapperStore.getContext().getSession();
        if (session != null) {
            TimeZone tz = session.getTimeZone();
            if (tz != null) {
                return tz;
            }
            return getUtcTimeZone();
        }
        return getUtcTimeZone();
    }

	/**
	 * Resolves tokens in string values via the token resolver into dates, identifiers or strings.
	 * Other values are returned unchanged.
	 * @param valueElement
	 * @return resolved token
	 */
	private Value resolveToken(Value valueElement) {
		Value resolvedValue;

		// Only strings go to the token resolver. A Calendar becomes a date, a Dravivo object
		// becomes its identifier, and a String becomes a new string value; any other result keeps
		// the original value.
		if (valueElement instanceof ValueString) {

			Object value = queryMapperStore.getTokenResolver().resolve(((ValueString) valueElement).getValue()).value();

			if (value instanceof Calendar) {
				Calendar calendar = (Calendar) value;
				resolvedValue = new ValueDate(calendar);
			} else if (value instanceof IDravivoObject) {
				IDravivoObject dravivoObject = (IDravivoObject) value;
				resolvedValue = new ValueIdentifier(dravivoObject.getId());
			} else if (value instanceof String) {
				 resolvedValue = new ValueString((String) value);
			} else {
				resolvedValue = valueElement;
			}
		} else {
			resolvedValue = valueElement;
		}

		return resolvedValue;
	}

	/**
	 * Keeps the sequence order and throws on the first element that does not convert, so the
	 * result never contains nulls.
	 */
	private List<IDravivoIdentifier> getDravivoIdentifiers(ValueSequence<?> values) {
		List<IDravivoIdentifier> ids = new ArrayList<IDravivoIdentifier>(values.size());
		for (Value valueElement : values) {
			IDravivoIdentifier dravivoIdentifier = getDravivoIdentifier(valueElement);
			if (dravivoIdentifier != null) {
				ids.add(dravivoIdentifier);
			} else {
				throw new ConnectionBusRuntimeException("A valid identifier is expected. The value '" + valueElement + "' isn't a valid identifier.");
			}
		}
		return ids;
	}

	private IDravivoIdentifier getDravivoIdentifier(Value valueElement) {
		try {
			// String ids lose an 'ID_' prefix or a leading '%' (and a trailing one), so 'ID_123',
			// '%123%' and '%123' all become '123' before the core builds the identifier. Core
			// failures are rethrown as ConnectionBusRuntimeException.
			if (valueElement instanceof ValueIdentifier) {
				return ((ValueIdentifier) valueElement).getValue();
			} else if (valueElement instanceof ValueString) {
				String tokenValue = ((ValueString) valueElement).getValue();
				if (tokenValue.startsWith("ID_")) {
					tokenValue = tokenValue.substring(3, tokenValue.length());
				}
				else if (tokenValue.startsWith("%"))
				{
					if (tokenValue.endsWith("%"))
						tokenValue = tokenValue.substring(1, tokenValue.length() - 1);
					else
						tokenValue = tokenValue.substring(1, tokenValue.length());
				}
				return core.createDravivoIdentifier(tokenValue);
			} else if (valueElement instanceof ValueInt) {
				long tokenValue = ((ValueInt) valueElement).getValue();
				return core.createDravivoIdentifier(tokenValue);
			} else {
				throw new ConnectionBusRuntimeException("A valid identifier is expected. The value '" + valueElement + "' isn't a valid identifier.");
			}
		} catch (CoreRuntimeException e) {
			throw new ConnectionBusRuntimeException("A valid identifier is expected. The value '" + valueElement + "' isn't a valid identifier.", e);
		}
	}

	/**
	 * Only keeps the latest element; earlier ones are not collected here.
	 */
	private void addJoinElement(JoinClauseElement joinClauseElement) {
		lastAddedJoinElement = joinClauseElement;
	}

	public JoinClauseElement getLastAddedJoinElement() {
		return lastAddedJoinElement;
	}


	public boolean joinsAdded() {
		return joinsAdded;
	}

	/**
	 * Factory class that is used to create left and right where clause term sides that are mutually connected one with another.
	 */
	private class WhereTermSideFactory
	{
		WhereTermSide leftSide;

		WhereTermSide rightSide;

		/**
		 * Each side is created for the same term and points to the other, so either side can reach
		 * its partner.
		 */
		WhereTermSideFactory(WhereTerm whereTerm) {
			leftSide = new WhereTermSide(whereTerm, false);
			rightSide = new WhereTermSide(whereTerm, true);
			leftSide.otherSide = rightSide;
			rightSide.otherSide = leftSide;
		}

		public WhereTermSide getLeftSide() {
			return leftSide;
		}

		public WhereTermSide getRightSide() {
			return rightSide;
		}

	}

	/**
	 * Represents one side of the where clause term.
	 */
	private class WhereTermSide {

		/**
		 * Shared with the partner side: setField on either side writes into this term.
		 */
		WhereTerm whereTerm;

		boolean useRightSide;

		WhereTermSide otherSide;

		/**
		 * True when this location resolved to an id column or could not be resolved; it makes the
		 * other side's value be handled as an identifier.
		 */
		boolean isIdTerm;

		/**
		 * True when prehandling resolved the side; posthandling only resolves again when it is
		 * false.
		 */
		boolean isHandled;

		ColumnDefinition selectorLocationDefinition;

		/**
		 * Set only by value handling; read from the anchor's partner in handleWhereTerm.
		 */
		RightWhereTermHandlingResult handlingResult;

		WhereTermSide(WhereTerm whereTerm, boolean useRightSide) {
			this.whereTerm = whereTerm;
			this.useRightSide = useRightSide;
		}

		SelectColumn getField()
		{
			if (!useRightSide) {
				return whereTerm.getLeftElementField();
			}
			return whereTerm.getRightElementField();
		}

		/**
		 * The resolved location's meta primitive type is used when the definition holds a
		 * SelectorLocation, even if that type is null. Only without such a definition does it fall
		 * back to the field's own type.
		 */
		PrimitiveType getPrimitiveType() {
			if (selectorLocationDefinition != null &&
				selectorLocationDefinition.getLocation() != null &&
				selectorLocationDefinition.getLocation() instanceof SelectorLocation) {
				SelectorLocation selectorLocation = (SelectorLocation) selectorLocationDefinition.getLocation();
				return selectorLocation.getMetaPrimitive() != null ? selectorLocation.getMetaPrimitive().getType() : null;
			}

			return getField().getPrimitiveType();
		}

		void setField(SelectColumn selectColumn) {
			if (!useRightSide) {
				whereTerm.setLeftElementField(selectColumn);
			} else {
				whereTerm.setRightElementField(selectColumn);
			}
		}

		WhereTermSide getOtherSide() {
			return otherSide;
		}

		WhereTerm getWhereTerm() {
			return whereTerm;
		}

		public boolean useRightSide() {
			return useRightSide;
		}

		/**
		 * Shows the side, the whole term and the handling result for debugging.
		 */
		@Override
		public String toString() {
			String result = handlingResult != null ? "[handling=" + handlingResult + "]" : "[no-handling!]";
			String side = useRightSide ? "RightOf" : "LeftOf";
			return side + "(" + whereTerm.toString() + ")" + result;
		}
	}

	/**
	 *
	 * @param whereClause
	 * @throws ConnectionBusRuntimeException
	 */
	public void handleSecurity(WhereClause whereClause, Set<UUID> metaobjectAccessIds)
	{
		// A single result that covers the whole clause is added here. An AND clause simply gets
		// the security item first. Any other clause is wrapped so that (a OR b) becomes S AND (a
		// OR b). When items had different access ids, getSecurityResult already attached security
		// per item and returns null.
		ObjectAccessWhereClauseResult objectAccessWhereClauseResult = getSecurityResult(whereClause, metaobjectAccessIds);

		if (objectAccessWhereClauseResult != null && objectAccessWhereClauseResult.getWhereClauseItem() != null) {
			if (WhereClause.WhereClauseOperatorType.AND.equals(whereClause.getWhereClauseOperatorType())) {
				WhereClauseItem mappedWhereClause = ValueParameterizer.parameterize(objectAccessWhereClauseResult.getWhereClauseItem());
				whereClause.getItems().add(0, mappedWhereClause);
			} else {
				insertSecurityWhereClause(whereClause, ValueParameterizer.parameterize(objectAccessWhereClauseResult.getWhereClauseItem()));
			}
		}
	}

	/**
	 * Moves the current items into a new clause with the old operator, then turns this clause into
	 * AND(inserted item, moved clause), keeping the same clause object for callers.
	 */
	private void insertSecurityWhereClause(WhereClause whereClause, WhereClauseItem insertedWhereClauseItem) {
		WhereClause newWhereClause = new WhereClause(whereClause.getWhereClauseOperatorType());
		for (WhereClauseItem item : whereClause.getItems()) {
			newWhereClause.addItem(item);
		}
		whereClause.getItems().clear();
		whereClause.setWhereClauseOperatorType(WhereClause.WhereClauseOperatorType.AND);
		whereClause.addItem(insertedWhereClauseItem);
		whereClause.addItem(newWhereClause);
	}

	/**
	 * Results are collected per item, recursing into nested clauses. The clause must not be empty
	 * because the first result is read unconditionally.
	 */
	private ObjectAccessWhereClauseResult getSecurityResult(WhereClause whereClause, Set<UUID> parentObjectAccessIds) {
		// Iterate through all the where clause items and determine which where clause items have to be rebuilt.
		// If the rebuilding is neccessary then append the changes.
		//
		// Get the full security where clause and append it to the query where clause

		ObjectAccessWhereClauseResult objectAccessWhereClauseResult = null;

		List<ObjectAccessWhereClauseResult> objectAccessWhereClauseResults = new ArrayList<ObjectAccessWhereClauseResult>();

		ListIterator<WhereClauseItem> itemsIterator = whereClause.getItems().listIterator();

		// Prepare info about the additional where clauses.
		while (itemsIterator.hasNext()) {

			WhereClauseItem whereClauseItem = itemsIterator.next();

			if (whereClauseItem instanceof WhereClause) {
				objectAccessWhereClauseResults.add(getSecurityResult((WhereClause) whereClauseItem, parentObjectAccessIds));
			} else if (whereClauseItem instanceof WhereTerm) {
				objectAccessWhereClauseResults.add(getSecurityResult((WhereTerm) whereClauseItem, parentObjectAccessIds));
			}
		}

		// Process the gathered information and build the where clause. However only in
		// case when all results are not null.

		boolean rightDecision = true;

		ObjectAccessWhereClauseResult objectAccessWhereClauseResultFirst = objectAccessWhereClauseResults.get(0);

		// When every item reports equal access id sets, for example {A} and {A}, the first result
		// stands for the whole clause and goes up to the caller. A null result or a differing set,
		// such as {A} and {B}, makes the items get their security one by one here, and null is
		// returned. A clause with one item always passes its item's result up.
		if (objectAccessWhereClauseResults.size() > 1) {
			for (int i = 1; i < objectAccessWhereClauseResults.size(); i++) {
				ObjectAccessWhereClauseResult oawc = objectAccessWhereClauseResults.get(i);
				if (oawc == null || objectAccessWhereClauseResultFirst == null
						|| !Objects.equals(oawc.getMetaObjectAccessIds(), objectAccessWhereClauseResultFirst.getMetaObjectAccessIds())) {
					rightDecision = false;
					break;
				}
			}
		}

		if (rightDecision) {
			objectAccessWhereClauseResult = objectAccessWhereClauseResultFirst;
		} else {
			setAndOptimizeWhereClauseItemsSecurity(whereClause, objectAccessWhereClauseResults);
		}
		return objectAccessWhereClauseResult;
	}

	/**
	 *
	 *
	 * @param whereTerm
	 * @return null if where term must not be handled
	 * @throws ConnectionBusRuntimeException
	 */
	private ObjectAccessWhereClauseResult getSecurityResult(WhereTerm whereTerm, Set<UUID> parentObjectAccessIds) {
		ObjectAccessWhereClauseResult objectAccessWhereClauseResult = null;
		boolean disableSecurityForSubqueries = false;
		// A new handler per term; security for subqueries stays on.
		ObjectAccessHandler objectAccessHandler = new ObjectAccessHandler(queryMapperStore, disableSecurityForSubqueries );
		objectAccessWhereClauseResult = objectAccessHandler.getObjectAccessInfo(whereTerm, parentObjectAccessIds);

		return objectAccessWhereClauseResult;
	}

	/**
	 *
	 * @param whereClause
	 * @param objectAccessWhereClauseResults
	 */
	private void setAndOptimizeWhereClauseItemsSecurity(WhereClause whereClause, List<ObjectAccessWhereClauseResult> objectAccessWhereClauseResults) {
		// Every item except the last is replaced in place by AND(its security, item); the last
		// item's security wraps the whole clause. For example OR(a, b) with Sa and Sb becomes
		// AND(Sb, OR(AND(Sa, a), b)). Items with no security item are left as they are.
		List<WhereClauseItem> whereClauseItems = whereClause.getItems();
		int lastObjectAccessWhereClauseResultsIndex = objectAccessWhereClauseResults.size() - 1;
		if (lastObjectAccessWhereClauseResultsIndex > 0) {
			for (int i = 0; i < lastObjectAccessWhereClauseResultsIndex; i++) {
				ObjectAccessWhereClauseResult oawcResult = objectAccessWhereClauseResults.get(i);
				WhereClauseItem rightMostItem = oawcResult == null ? null : oawcResult.getWhereClauseItem();
				if (rightMostItem != null) {
					WhereClause rightMostWhereClause = new WhereClause(WhereClause.WhereClauseOperatorType.AND);
					rightMostWhereClause.addItem(rightMostItem);
					rightMostWhereClause.addItem(whereClauseItems.get(i));
					whereClauseItems.set(i, rightMostWhereClause);
				}
			}
		}
		ObjectAccessWhereClauseResult oawcResult = objectAccessWhereClauseResults.get(lastObjectAccessWhereClauseResultsIndex);
		WhereClauseItem rightMostItem = oawcResult == null ? null : oawcResult.getWhereClauseItem();
		if (rightMostItem != null) {
			insertSecurityWhereClause(whereClause, rightMostItem);
		}
	}


	/**
	 * The per-mapper override wins once it has been set; otherwise the mapper request's flag is
	 * used. handleSubQuery reads this value.
	 */
	public final boolean isDoNotCheckSecurity() {
		if (doNotCheckSecurity != null) {
			return doNotCheckSecurity;
		} else {
			return queryMapperStore.getQueryMapperRequest().isSecurityDisabled;
		}
	}

	/**
	 * Once called, the value applies to every later subquery mapped by this instance.
	 */
	public final void setDoNotCheckSecurity(boolean doNotCheckSecurity) {
		this.doNotCheckSecurity = doNotCheckSecurity;
	}

	/**
	 * @return UTC timezone
	 */
	private static TimeZone getUtcTimeZone() {
		// Fallback zone for date parsing and DATEPART/DATEDIFF when the session gives none.
		return TimeZone.getTimeZone("UTC");
	}
}
