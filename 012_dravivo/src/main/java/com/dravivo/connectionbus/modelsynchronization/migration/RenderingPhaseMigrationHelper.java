/*
 * Builds the SQL commands that migrate an existing database from older runtime versions, before
 * and after model synchronization. getPreSynchronizationCommands compares the stored runtime
 * version against fixed thresholds and, for each step the database is behind on, appends DDL and
 * update commands, each step ending with a committed version stamp. The largest step widens entity
 * and association key columns to BIGINT and ORs each row's key with its entity's short id shifted
 * left by 48 bits, dropping and re-adding primary keys and indices around the change.
 * getPostSynchronizationCommands rewrites the FileDocument file name column and realigns its
 * sequence. Most commands are only rendered into the returned list, but some metadata and MAX/MIN
 * queries run immediately through the data store or DDL renderer.
 */
package com.dravivo.connectionbus.modelsynchronization.migration;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.EntityIdsAdministration$;
import com.dravivo.connectionbus.Version;
import com.dravivo.connectionbus.connections.jdbc.JDBCDataStore;
import com.dravivo.connectionbus.connections.jdbc.rendering.IOQLRenderer;
import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.modelsynchronization.SQLCommandImpl;
import com.dravivo.connectionbus.modelsynchronization.analysis.RepresentationConverter;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Association;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Attribute;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.AttributeSequence;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Entity;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingConstants;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingModel;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingUpdater;
import com.dravivo.connectionbus.modelsynchronization.analysis.mappingreaders.DatabaseMappingReader$;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.DatabaseChangeInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Index;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Sequence;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DDLRenderer;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.helpers.Executor;
import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.CaseExpr;
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.InsertQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnGroup;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateTerm;
import com.dravivo.connectionbus.retrieve.query.oql.ValueInt;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.languages.expressions.AggregateFunction;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import scala.collection.JavaConverters;

public class RenderingPhaseMigrationHelper {
    /**
     * Source of connections, the mapper and the query renderer; every rendered query uses a system
     * context from its component.
     */
    private final JDBCDataStore dataStore;
    /**
     * Supplies the stored runtime version that decides which migration steps run; null means no
     * step runs.
     */
    private final DatabaseChangeInfo dbChangeInfo;
    private final Mapper mapper;
    private final IOQLRenderer queryRenderer;
    private final DDLRenderer ddlRenderer;

    /**
     * The mapper and query renderer are fetched once here, so the data store must already be
     * configured when this is built.
     */
    public RenderingPhaseMigrationHelper(JDBCDataStore dataStore, DatabaseChangeInfo dbChangeInfo,
            DDLRenderer ddlRenderer) {
        this.dataStore = dataStore;
        this.dbChangeInfo = dbChangeInfo;
        this.ddlRenderer = ddlRenderer;
        mapper = dataStore.getMapper();
        queryRenderer = dataStore.getQueryRenderer();
    }

    public List<SQLCommand> getPreSynchronizationCommands() {
        List<SQLCommand> commands = new ArrayList<SQLCommand>();
        
        MappingConstants constants = new MappingConstants(mapper);
                
        
        if (dbChangeInfo.getRuntimeVersion() != null) {
            
        	// Entity GUID to short id; filled by the 4.0.2 step, otherwise loaded from the stored
        	// identifier administration before the id conversion needs it.
        	Map<UUID, Short> idsMap = new HashMap<UUID, Short> ();
            MappingModel mappingModel = DatabaseMappingReader$.MODULE$.getDatabaseMappingModel(dataStore);
            MappingUpdater mappingUpdater = new MappingUpdater(dataStore);         	
        	if (dbChangeInfo.getRuntimeVersion().compareTo(Version.parse("3.0.0.2")) < 0) {
				// add the model version number and project name columns to the existing Version table
				Table version = new Table(constants.getVersion());
				Column modelVersionNumber = new Column(version, constants.getVersionModelVersionNumber(),
						Types.NVARCHAR, 255, 0, 0, null, false, false);
				Column sprintrProjectName = new Column(version, constants.getVersionSprintrProjectName(),
						Types.NVARCHAR, 511, 0, 0, null, false, false);

				ddlRenderer.renderAddColumn(commands, sprintrProjectName);
				ddlRenderer.renderAddColumn(commands, modelVersionNumber);

				updateRuntimeVersion(mappingUpdater, commands, "3.0.0.2");
			}
        	if (dbChangeInfo.getRuntimeVersion().compareTo(Version.parse("3.0.0.3")) < 0) {
				handleBefore3_0_0_3Changes(commands, mappingModel);				
			}
        	// Must run before the id conversion, which relies on hasSubEntities and getSubEntities
        	// to build CASE expressions.
        	setInheritanceInformation(mappingModel);
			if (dbChangeInfo.getRuntimeVersion().compareTo(Version.parse("4.0.2")) < 0) {
				insertEntityShortIdAndFillIdentifierAdministration(commands, mappingModel, idsMap);
				updateRuntimeVersion(mappingUpdater, commands, "4.0.2");
			}
			if (dbChangeInfo.getRuntimeVersion().compareTo(Version.parse("4.0.3")) < 0) {
				removeAutoGeneratedKeyBehavior(commands, mappingModel);
				updateRuntimeVersion(mappingUpdater, commands, "4.0.3");
			}
			if (dbChangeInfo.getRuntimeVersion().compareTo(Version.parse("4.0.4")) < 0) {
				boolean updatedAlready4_0_3_5 = dbChangeInfo.getRuntimeVersion().compareTo(Version.parse("4.0.3.5")) == 0;
				if (!updatedAlready4_0_3_5) {
					updateRuntimeVersion(mappingUpdater, commands, "4.0.3.5");
				}
				// Empty only when the 4.0.2 step did not run in this call; the stored
				// administration then supplies the short ids.
				if (idsMap.size() == 0) {
					idsMap = (Map) JavaConverters.mapAsJavaMapConverter(EntityIdsAdministration$.MODULE$.entityIdsByUUID(dataStore))
							.asJava();
				}
				updateIdColumnValues(commands, mappingModel, idsMap, updatedAlready4_0_3_5);				
				
				updateRuntimeVersion(mappingUpdater, commands, "4.0.4");
			}
			if (dbChangeInfo.getRuntimeVersion().compareTo(Version.parse("4.0.5")) < 0) {
				updateRuntimeVersion(mappingUpdater, commands, "4.0.5");
			}

        }
        
        
        return commands;
    }

    /**
     * Failures from connecting or querying are wrapped in ConnectionBusRuntimeException, and the
     * connection is closed in the finally block when it was opened.
     */
    private void handleBefore3_0_0_3Changes(List<SQLCommand> commands, MappingModel mappingModel) {
          // bring the stored current value of each auto number sequence up to date with the
          // maximum value found in its column

          Connection connection = null;
          Statement statement = null;
          try {

            for (Entity entity : mappingModel.getEntities()) {
                for (Attribute attribute : entity.getAttributes()) {
                    if (attribute.isAutoNumber()) {
                        AttributeSequence sequence = attribute.getAttributeSequence();
                        Long maxValue = sequence.getCurrentDbValue();
                        String maxQuery = getMaxSequenceValueQuery(attribute);
                        
                        // The connection and statement are opened lazily, so a model without auto
                        // number attributes touches no connection.
                        if (connection == null) {
                            connection = dataStore.getConnection();
                        }
                        if (statement == null) {
                            statement = connection.createStatement();
                        }
                        
                        ResultSet maxResult = statement.executeQuery(maxQuery);
                        // With no row the stored current value is kept; an empty column yields MAX
                        // as SQL NULL, which getLong reads as 0.
                        if (maxResult.next()) {
                            maxValue = maxResult.getLong(1);
                        }
                        maxResult.close();
                        
                        // in case in this data base the max is way below the start value, then we set it equal to start value - 1
                        if (sequence.getStartValue() > maxValue + 1L) {
                            maxValue = sequence.getStartValue() - 1L;
                        }
                        
                        // Only increases are written; a stored value already at or above the
                        // computed maximum stays unchanged.
                        if (maxValue > sequence.getCurrentDbValue()) {
                            // the sequence was raised, so add the commands that store its new current value
                            sequence.setCurrentDbValue(maxValue);
                            MappingUpdater mappingUpdater = new MappingUpdater(dataStore);
                            mappingUpdater.addUpdateSequenceCurrentValueCommands(commands, sequence);
                        }
                    }
                }
            }
          } catch (Exception e) {
              throw new ConnectionBusRuntimeException(e);
          } finally {
              if (connection != null) {
                  dataStore.closeConnection(connection, statement);
              }
          }
    }

    /**
     * Renders SELECT MAX(column) FROM the entity's table for the given attribute.
     */
    private String getMaxSequenceValueQuery(Attribute attribute) {
        SelectQuery maxQuery = new SelectQuery();
        maxQuery.addFrom(attribute.getEntity().getTableName());
        AggregateExpr columnTerm = new AggregateExpr(AggregateFunction.MAX, new SelectorLocation(attribute.getColumnName()));
        maxQuery.setSelectColumns(new SelectColumns(columnTerm));

        return queryRenderer.render(dataStore.getComponent().createSystemContext(), maxQuery)
                .toString();
    }

	/**
	 * Appends the version update commands and marks the last command as a commit point, so each
	 * migration step is committed together with its version stamp; addUpdateVersionCommands must
	 * append at least one SQLCommandImpl.
	 */
	private void updateRuntimeVersion(MappingUpdater mappingUpdater, List<SQLCommand> commands,
			String runtimeVersion) {
		mappingUpdater.addUpdateVersionCommands(commands, Version.parse(runtimeVersion),new Date());
		((SQLCommandImpl)commands.get(commands.size() - 1)).setCommit(true);
	}

	/**
	 * Short ids start at 1 and follow the model's entity order; for each entity the identifier
	 * administration row also stores the next object sequence value, its maximum id plus one.
	 */
	private void insertEntityShortIdAndFillIdentifierAdministration(List<SQLCommand> commands, MappingModel mappingModel, Map<UUID, Short> idsMap) {			            	
    	MappingConstants constants = new MappingConstants(mapper);        
    	try {
    		short shortId = 1;
    		
    		Connection connection = dataStore.getConnection();
			Statement stmt = null;
			try {
			stmt = connection.createStatement();
			
    		for(Entity entity: mappingModel.getEntities()) {
    			idsMap.put(entity.getGuid(), shortId);
    			int maxId = getMaxId(entity.getTableName(), stmt);
    			// An empty table reads MAX(id) as NULL, which getInt turns into 0, so its sequence
    			// starts at 1.
    			int maxSequenceValue = maxId + 1; 
    			insertShortIdsAndObjectSequence(commands, entity.getGuid().toString(), shortId, maxSequenceValue, constants);
    			shortId++;
    		}
			} finally {
    		dataStore.closeConnection(connection, stmt);
			}
    	}
    	catch (SQLException e) {
    		throw new ConnectionBusRuntimeException(e);
    	}
	}

	/**
	 * Renders an INSERT into the entity identifier table with the short id, the entity GUID as
	 * text and the object sequence value.
	 */
	private void insertShortIdsAndObjectSequence(List<SQLCommand> commands, String entityGuid, short shortId, int entitySequence, MappingConstants constants) {
		final InsertQuery insertQuery = new InsertQuery();
		insertQuery.setLocation(constants.getEntityIdentifier());
		insertQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(constants.getEntityIdentifierShortId()), new ValueInt(shortId)));
		insertQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(constants.getEntityIdentifierId()), new ValueString(entityGuid)));
		insertQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(constants.getEntityIdentifierObjectSequence()), new ValueInt(entitySequence)));
		commands.add(new SQLCommandImpl(queryRenderer.render(dataStore.getComponent().createSystemContext(), insertQuery)));
	}



	/**
	 * Reads MAX of the mapped id column of the given table on the caller's statement; the caller
	 * owns and closes the statement.
	 */
	private int getMaxId(String tableName, Statement stmt) throws SQLException {
		SelectQuery maxQuery = new SelectQuery();
		SelectColumns columns = new SelectColumns();
		SelectorLocation selectLocation = new SelectorLocation(mapper.getDatabaseName("id", 1));
		AggregateExpr columnTerm = new AggregateExpr(AggregateFunction.MAX, selectLocation);
		columns.addColumns(columnTerm);
		maxQuery.setSelectColumns(columns);
		FromClause fromClause = new FromClause(new FromLocation(tableName));
		maxQuery.setFrom(fromClause);
		
        ResultSet maxResult = stmt.executeQuery(queryRenderer.render(dataStore.getComponent().createSystemContext(), maxQuery)
                .toString());
        int maxValue = 0;
        if (maxResult.next()) {
            maxValue = maxResult.getInt(1);
        }
        maxResult.close();
		return maxValue;
	}
    
    /**
     * Only root entities, those without a super entity, are handled; the drop is rendered for the
     * first primary key column of the converted table.
     */
    private void removeAutoGeneratedKeyBehavior(List<SQLCommand> commands,
			MappingModel mappingModel) {
    	RepresentationConverter converter = new RepresentationConverter(mapper); 
		for (Entity generalizationEntity : mappingModel.getEntities()) {
			if (generalizationEntity.getSuperEntityGuid() == null) {
				Table generalizedTable = converter.convertToTable(generalizationEntity); 
				ddlRenderer.renderDropDatabaseGeneratedKeyBehavior(commands, generalizedTable.getPrimaryKey().getColumns().get(0));
			}
		}
	}

	/**
	 * Association tables are converted before entity tables; the association updates match rows
	 * against the referenced tables' ids, which are still unshifted at that point.
	 */
	private void updateIdColumnValues(List<SQLCommand> commands, MappingModel mappingModel, Map<UUID, Short> idsMap, boolean checkConverted) {
		List<SQLCommand> idCommands = new ArrayList<SQLCommand>();		
		updateAssociationIdColumnValues(idCommands, mappingModel, idsMap, checkConverted);
		updateEntityIdColumnValues(idCommands, mappingModel, idsMap, checkConverted);
		commands.addAll(idCommands);
		
	}

	private void updateAssociationIdColumnValues(List<SQLCommand> idCommands, MappingModel mappingModel, Map<UUID, Short> idsMap, boolean checkConverted) {
		RepresentationConverter converter = new RepresentationConverter(mapper); 		
		for (Entity entity : mappingModel.getEntities()) {			
			idCommands.addAll(createUpdateAssociationIdsSQLCommand(converter, entity, idsMap, checkConverted));
		}
	}

	/**
	 * The check for earlier conversion is passed on only while no command has been produced,
	 * including the association commands; once any table is converted in this run, later tables
	 * are converted unchecked.
	 */
	private void updateEntityIdColumnValues(List<SQLCommand> idCommands, MappingModel mappingModel, Map<UUID, Short> idsMap, boolean checkConverted) {
		RepresentationConverter converter = new RepresentationConverter(mapper);
		Entity userEntity = null;
		for (Entity entity : mappingModel.getEntities()) {		
			if ("System.User".equals(entity.getEntityName())) {
				userEntity = entity;
			} else {				
				idCommands.addAll(createUpdateEntityIdSQLCommands(converter, entity, idsMap, (idCommands.size() == 0 ? checkConverted : false)));
			}
		}
		// System.User is converted after every other entity, so the owner and changedBy updates of
		// the other entities still see its unshifted ids.
		if (userEntity != null) {
			//System.User is changed last
			idCommands.addAll(createUpdateEntityIdSQLCommands(converter, userEntity, idsMap, (idCommands.size() == 0 ? checkConverted : false)));
		}
		
	}		
	
	/**
	 * Step order: drop key and indices, widen owner and changedBy, rewrite those references, widen
	 * the key, OR the short id into it, then recreate key and indices from the original table and
	 * commit after the last command.
	 */
	private List<SQLCommand> createUpdateEntityIdSQLCommands(RepresentationConverter converter, Entity entity, Map<UUID, Short> idsMap, boolean checkConverted) {
		List<SQLCommand> commands = new ArrayList<>();
		Table table = converter.convertToTable(entity);
		if (checkConverted && hasConverted(table)) {
			return commands;			
		}
		// The returned copy has no primary key or indices, while the original table keeps them for
		// recreation at the end.
		Table alteredTable = dropPrimaryKeyAndIndices(commands, table);
		
		Column ownerColumn = alteredTable.getOwnerColumn();
		Column changeByColumn = alteredTable.getChangedByColumn();
		if (ownerColumn != null) {
			renderAlterColumnTypeToBigint(commands, ownerColumn);			
		}
		if (changeByColumn != null) {
			renderAlterColumnTypeToBigint(commands, changeByColumn);
		}
		for (Association association : entity.getParentAssociations()) {
			if ("System.owner".equals(association.getAssociationName()) || "System.changedBy".equals(association.getAssociationName())) {
				// Rewrites the owner or changedBy column in the parent entity's table with the
				// short id of the referenced entity.
				UpdateQuery query = new UpdateQuery(new FromLocation(association.getParentEntity().getTableName()));
				addAssociationUpdateQueryTerm(converter, query, association, association.getChildColumnName(), association.getChildEntity(), idsMap);
				QueryStringBuilder sqlBuilder = queryRenderer.render(dataStore.getComponent().createSystemContext(), query);
				commands.add(new SQLCommandImpl(sqlBuilder));							
			}
		}
		
		String key = table.getPrimaryKey().getColumns().get(0).getColumnName();
		Column keyColumn = alteredTable.getColumn(key);
		renderAlterColumnTypeToBigint(commands, keyColumn);
		UpdateQuery updateQuery = new UpdateQuery(new FromLocation(entity.getTableName()));
		SelectColumnGroup selectColumnGroup = new SelectColumnGroup();
		SelectorLocation selectKeyId = new SelectorLocation(key);
		selectColumnGroup.add(selectKeyId);
		// Unboxing fails if idsMap lacks this entity's GUID, so every converted entity needs a
		// short id.
		long shortId = (long)idsMap.get(entity.getGuid());
		// Shifting by 48 bits puts the short id above the original key. Example: short id 2 gives
		// 562949953421312, and key 17 becomes 562949953421329 after the OR.
		shortId = (shortId << 8 * 6);
		
		SelectColumn idValueColumn;
		// Entities with sub entities share one table, so the short id is chosen per row by a CASE
		// on the meta object name column, with the entity's own id as the ELSE value.
		if (!entity.hasSubEntities()) {
			idValueColumn = new ValueInt(shortId);
		} else {
			CaseExpr caseTerm = new CaseExpr();
			SelectorLocation metaObjectColumn = new SelectorLocation(mapper.getMappedSubMetaObjectNameColumnName());			
			caseTerm.setSwitchExpr(metaObjectColumn);			
			addEntityAndSubentitiesChecksToQueryCaseExpr(caseTerm, entity, idsMap);
			caseTerm.setElseExpr(new ValueInt(shortId));
			idValueColumn = caseTerm;		
		}

		// The value column is combined with the key by bitwise OR, giving key = key | shifted id.
		idValueColumn.setOperatorType(SelectColumn.OperatorType.BITOR);
		selectColumnGroup.add(idValueColumn);
		updateQuery.addTerm(key, selectColumnGroup);
		QueryStringBuilder sqlBuilder = queryRenderer.render(dataStore.getComponent().createSystemContext(), updateQuery);
		commands.add(new SQLCommandImpl(sqlBuilder));
		
		addPrimaryKeyAndIndices(commands, table);			
		((SQLCommandImpl)commands.get(commands.size() - 1)).setCommit(true);
		return commands;
	}
		
	/**
	 * Adds one WHEN per descendant, depth first, mapping its entity name to its shifted short id;
	 * nested sub entities are reached through the recursion.
	 */
	private void addEntityAndSubentitiesChecksToQueryCaseExpr(CaseExpr caseTerm, Entity entity, Map<UUID, Short> idsMap) {
		for (Entity subEntity : entity.getSubEntities()) {

			long shortSubEntityId = (long)idsMap.get(subEntity.getGuid());
			shortSubEntityId = (shortSubEntityId << 8 * 6);
			caseTerm.addWhen(new ValueString(subEntity.getEntityName()), new ValueInt(shortSubEntityId));
			if (subEntity.hasSubEntities()) {
				addEntityAndSubentitiesChecksToQueryCaseExpr(caseTerm, subEntity, idsMap);
			}
		}
	}

	/**
	 * Owner and changedBy are skipped here because createUpdateEntityIdSQLCommands rewrites them
	 * in the entity's own table.
	 */
	private List<SQLCommand> createUpdateAssociationIdsSQLCommand(RepresentationConverter converter, Entity entity, Map<UUID, Short> idsMap, boolean checkConverted) {
		List<SQLCommand> commands = new ArrayList<>();
		for (Association association : entity.getParentAssociations()) {
			if ("System.owner".equals(association.getAssociationName()) || "System.changedBy".equals(association.getAssociationName())) {
				//done for the system owner and changed by reference of the entity directly
				continue;
			}
			
			Table table =converter.convertToTable(association);
			// The flag is local to this entity: tables are skipped while they read as converted,
			// and after the first unconverted table the rest are converted without checking.
			if (checkConverted){
				if (hasConverted(table)) {
					//already converted
					continue;
				}
				checkConverted = false;
			}
			
			// Every column of the association table is widened, since both the parent and the
			// child column hold ids.
			for (Column column : dropPrimaryKeyAndIndices(commands, table).getColumns()) {
				renderAlterColumnTypeToBigint(commands, column);
			}
			UpdateQuery query = new UpdateQuery(new FromLocation(association.getTableName()));
			addAssociationUpdateQueryTerm(converter, query, association, association.getParentColumnName(),
					association.getParentEntity(), idsMap);
			addAssociationUpdateQueryTerm(converter, query, association, association.getChildColumnName(),
					association.getChildEntity(), idsMap);
			QueryStringBuilder sqlBuilder = queryRenderer.render(dataStore.getComponent().createSystemContext(), query);
			commands.add(new SQLCommandImpl(sqlBuilder));
			
			// Each association table forms its own committed unit: key and indices are recreated,
			// then the last command commits.
			addPrimaryKeyAndIndices(commands, table);			
			((SQLCommandImpl)commands.get(commands.size() - 1)).setCommit(true);
				
		}	
		return commands;
	}

	

	/**
	 * Treats the table as converted when its first key column is BIGINT or a 20-digit DECIMAL, and
	 * its minimum key value is above Integer.MAX_VALUE or could not be read as a number.
	 */
	private boolean hasConverted(Table table) {		
		final String idColumnName = table.getPrimaryKey().getColumns().get(0).getColumnName();	
		boolean retry = ddlRenderer.execute(new Executor<Boolean>() {
			@Override
			public Boolean execute(DatabaseMetaData data, JDBCDataStore dataStore) throws SQLException {
				ResultSet rs = data.getColumns(null, dataStore.getConfigurator().getSchemaPattern(), table.getTableName(), idColumnName);
				
				try {
					if(rs.next()) {
						int dataType = rs.getInt("DATA_TYPE");
						if (Types.BIGINT == dataType) {
							return true;
						}
						else if (Types.DECIMAL == dataType) {
							int columnSize = rs.getInt("COLUMN_SIZE");
							if (20 == columnSize) {
								return true;
							}
						}
							
						return false;
					}				
					
					// Reached only when the metadata query returns no row for the column.
					throw new ConnectionBusRuntimeException("Cannot get metadata for column " + table.getTableName() + "." + idColumnName);
					
				}
				finally {
					rs.close();
				}

			}
		});
				
		if (retry) {
			SelectQuery query = new SelectQuery();
			SelectorLocation idColumn = new SelectorLocation(idColumnName);
			AggregateExpr max = new AggregateExpr(AggregateFunction.MIN, idColumn);
			query.setSelectColumns(new SelectColumns(max));
			query.addFrom(table.getTableName());		
			String sql = queryRenderer.render(dataStore.getComponent().createSystemContext(), query).toString();			
		
			// Runs immediately rather than as a rendered command; a non-numeric result, such as an
			// empty table, leaves the result true.
			Object result = ddlRenderer.executeQuery(sql);					
			if (result instanceof Number) {
				Number number = (Number) result;
				if (number.longValue() <= Integer.MAX_VALUE) {
					//The minimum value of the keycolumn is not above integer max, so the ids have not been converted yet
					return false;
				}
			}
		}
		
		return retry;

	}

	/**
	 * Mutates the column's type in place and passes it as both the old and the new column.
	 */
	private void renderAlterColumnTypeToBigint(List<SQLCommand> commands, Column column) {
		column.setType(Types.BIGINT);
		ddlRenderer.renderAlterColumnType(commands, column, column);
	}

	
	private void addPrimaryKeyAndIndices(List<SQLCommand> commands, Table table) {
		ddlRenderer.renderAddPrimaryKeyConstraint(commands, table);			
		for (Index index : table.getIndices()) {
			ddlRenderer.renderCreateIndex(commands, index);
		}
	}

	/**
	 * The actual constraint name is read from the database so that the rendered drop, and the
	 * later re-add on the same table object, use it.
	 */
	private Table dropPrimaryKeyAndIndices(List<SQLCommand> commands, Table table) {
		String primaryKeyName = ddlRenderer.getPrimaryKey(table);
		table.getPrimaryKey().setName(primaryKeyName);
		for (Index index : table.getIndices()) {
			ddlRenderer.renderDropIndex(commands, index);
		}
		ddlRenderer.renderDropPrimaryKeyConstraint(commands, table);
		Table retTable = table.clone();
		retTable.setPrimaryKey(null);
		// Iterates over a copy because the indices are removed from the list being walked.
		for (Index index : new ArrayList<>(retTable.getIndices())) {
			retTable.removeIndex(index);
		}
		return retTable;
	}

	/**
	 * Sets updateColumn to updateColumn | shifted short id of the referenced entity; for entities
	 * with sub entities the id comes from a correlated subquery on the referenced table.
	 */
	private void addAssociationUpdateQueryTerm(RepresentationConverter converter, UpdateQuery query, Association association, String updateColumn, Entity childEntity, Map<UUID, Short> idsMap) {
		SelectColumnGroup selectColumnGroup = new SelectColumnGroup();
		SelectorLocation updateField = new SelectorLocation(updateColumn);
		selectColumnGroup.add(updateField);
		long shortId = (long) idsMap.get(childEntity.getGuid());
		shortId = (shortId << 8*6);
		
		SelectColumn idValueColumn;
		if (!childEntity.hasSubEntities()) {
			idValueColumn = new ValueInt(shortId);
		}
		else {
			//the concrete entity type of the referenced row is looked up in a sub query
			Table table = converter.convertToTable(childEntity);
			
			// A fresh random alias per call keeps the subquery's table name distinct from the
			// association table it is correlated with.
			String alias = mapper.getDatabaseName(StringUtils.remove(UUID.randomUUID().toString(), '-'), 1);
			Column idColumn = table.getPrimaryKey().getColumns().get(0);
			
			SelectQuery subQuery = new SelectQuery();
			FromClause fromClause = new FromClause(new FromLocation(table.getTableName(), alias));
			subQuery.setFrom(fromClause);
			
			CaseExpr caseExpr = new CaseExpr();			
			
			caseExpr.setSwitchExpr(getSelectorLocation(alias, mapper.getMappedSubMetaObjectNameColumnName()));
			addEntityAndSubentitiesChecksToQueryCaseExpr(caseExpr, childEntity, idsMap);		
			caseExpr.setElseExpr(new ValueInt(shortId));
			
			subQuery.setSelectColumns(new SelectColumns(caseExpr));
			
			WhereClause whereClause = new WhereClause();
			
			WhereTerm whereTerm = new WhereTerm();
			// Matches the referenced row by comparing its key with the association column's
			// current value, so the referenced table's keys must still be unshifted when this
			// runs.
			whereTerm.setLeftElementField(getSelectorLocation(alias, idColumn.getColumnName()));
			whereTerm.setRightElementField(getSelectorLocation(association.getTableName(), updateColumn));
			whereClause.addItem(whereTerm);
			subQuery.setWhere(whereClause);
			SubQuery subQueryTerm = new SubQuery(subQuery); 
			
			// When no referenced row matches, the subquery yields NULL and COALESCE falls back to
			// the entity's own shifted short id.
			ExtendedFunction coalesce = new ExtendedFunction(ExtendedFunction.FunctionType.COALESCE);
			coalesce.addItem(subQueryTerm);
			coalesce.addItem(new ValueInt(shortId));
			idValueColumn = coalesce;
		}

		idValueColumn.setOperatorType(SelectColumn.OperatorType.BITOR);
		selectColumnGroup.add(idValueColumn);
		query.addTerm(updateColumn, selectColumnGroup);
	}
	
	private SelectorLocation getSelectorLocation(String tableName, String columnName) {
		return new SelectorLocation(tableName + "." + columnName);
	}


	/**
	 * Registers each entity as a sub entity of its super entity; the super entity must be present
	 * in the model.
	 */
	private void setInheritanceInformation(MappingModel mappingModel) {
		for (Entity entity : mappingModel.getEntities()) {
			if (entity.getSuperEntityGuid() != null) {
				mappingModel.getEntity(entity.getSuperEntityGuid()).addSubEntity(entity);
			}
		}		
	}

    public List<SQLCommand> getPostSynchronizationCommands() {
        List<SQLCommand> commands = new ArrayList<SQLCommand>();
        Version runtimeVersion = dbChangeInfo.getRuntimeVersion();
        if (runtimeVersion != null) {
            if (runtimeVersion.compareTo(Version.parse("3.0.0.4")) < 0) {
                updateFileDocumentTable(commands, false);
            }
            else {
				if (runtimeVersion.compareTo(Version.parse("4.0.6")) == 0) {
					updateFileDocumentTable(commands, true);
				}
			}

        }

        return commands;
    }

    /**
     * Appends an UPDATE that rewrites __FileName__ for every FileDocument row, then realigns both
     * the stored sequence value and the database sequence to the highest new value.
     */
    private void updateFileDocumentTable(List<SQLCommand> commands, boolean undefinedFileDocumentColumnValues) {
        String fileDocumentEntity = "System.FileDocument";
		String tableName = mapper.getTableName(fileDocumentEntity);
        UpdateQuery updateFileDocument = new UpdateQuery(tableName);

        String nameAttribute = mapper.getColumnName(fileDocumentEntity, "__FileName__");
        SelectColumn updateLocation;
        if (undefinedFileDocumentColumnValues) {
        	// __FileName__ = FileID
        	updateLocation = new SelectorLocation(mapper.getColumnName(fileDocumentEntity, "FileID"));
        	updateFileDocument.addTerm(nameAttribute, updateLocation);
        } else {
	        SelectorLocation idLocation = new SelectorLocation(mapper.getColumnName(fileDocumentEntity, "id"));
	        SelectColumnGroup inlineFileIdCalculation = new SelectColumnGroup();
	        inlineFileIdCalculation.add(idLocation);
	
	        // id & 0xFFFFFFFFFFFF
	        ValueInt andMask = new ValueInt(0xFFFFFFFFFFFFL);
	        andMask.setOperatorType(SelectColumn.OperatorType.BITAND);
	
	        inlineFileIdCalculation.add(andMask);
	
	        updateFileDocument.addTerm(nameAttribute, inlineFileIdCalculation);
	        updateLocation = inlineFileIdCalculation;
        }

        String sql = queryRenderer.render(dataStore.getComponent().createSystemContext(), updateFileDocument).toString();
        commands.add(new SQLCommandImpl(sql));

        SelectQuery maxQuery = new SelectQuery();
        maxQuery.setFrom(new FromClause(new FromLocation(tableName)));

        // The maximum is taken over the values that were copied: FileID, or the masked id.
        AggregateExpr maxIdTerm = new AggregateExpr(AggregateFunction.MAX, updateLocation);
        maxQuery.setSelectColumns(new SelectColumns(maxIdTerm));

        String maxIdQuery = queryRenderer.render(dataStore.getComponent().createSystemContext(), maxQuery).toString();

        // This query runs now, before the rendered UPDATE is executed, so it uses the same
        // expression as the update rather than the column itself; a null result, such as an empty
        // table, adds no sequence commands.
        Number maxId = (Number) ddlRenderer.executeQuery(maxIdQuery);
        if (maxId != null) {
            addUpdateSequenceCommands(commands, maxId.longValue());

            // align the database sequence with the highest value
            Sequence newSequence = new Sequence(null, mapper.getSequenceName(tableName, nameAttribute), maxId.longValue() + 1, maxId.longValue());
            ddlRenderer.renderAlterSequence(commands, newSequence);
        }
    }

    /**
     * Renders an UPDATE of the sequence administration, setting the current value on the row whose
     * attribute id is the model GUID of the FileDocument __FileName__ attribute.
     */
    private void addUpdateSequenceCommands(List<SQLCommand> commands, long newSequenceValue) {
        MappingConstants constants = new MappingConstants(mapper);

        String documentRef = "System.FileDocument";
		String fileIdRef = dataStore.getComponent().core().getMetaObject(documentRef).getMetaPrimitive("__FileName__").getModelGUID().toString();
		FromLocation from = new FromLocation(constants.getSequence());

        UpdateQuery updateQuery = new UpdateQuery(from);

        updateQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(constants.getSequenceCurrentValue()), new ValueInt(newSequenceValue)));

        WhereClause where = new WhereClause();
        WhereTerm term = new WhereTerm();
        term.setLeftElementField(new SelectorLocation(constants.getSequenceAttributeId()));
        term.setRightElementField(new ValueString(fileIdRef));
        where.addItem(term);
        updateQuery.setWhereClause(where);

        commands.add(new SQLCommandImpl(queryRenderer.render(dataStore.getComponent().createSystemContext(), updateQuery)));
    }

}
