/*
 * Extends SelectorLocation with primary-key and foreign-key flags, an explicit column name and a
 * meta object name; each setter returns this so calls can be chained.
 */
package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;

public class DSSelectorLocation extends SelectorLocation
{
  private boolean isPrimaryKey;
  private boolean isForeignKey;
  private String columnName;
  private String metaObjectName;
  
  public DSSelectorLocation(String str)
  {
    super(str);
  }

  public DSSelectorLocation(String str, String str2)
  {
    super(str, str2);
  }

  public boolean isForeignKey()
  {
    return this.isForeignKey;
  }
  
  public DSSelectorLocation setForeignKey(boolean flag)
  {
    this.isForeignKey = flag;
    return this;
  }

  public boolean isPrimaryKey()
  {
    return this.isPrimaryKey;
  }
  
  public DSSelectorLocation setPrimaryKey(boolean flag)
  {
    this.isPrimaryKey = flag;
    return this;
  }
    
  /**
   * Without an explicit column name, derives one from the path: a two-element location such as
   * "t1","code" gives "t1.code", any other size gives only the last element. The derived value is
   * not stored.
   */
  public String getColumnName()
  {
    String columnName = this.columnName;
    if (columnName == null) 
    {
      if (size() == 2)
    	columnName = this.get(0) + "." + this.get(1);
      else
    	columnName = this.getLastElement();
    }
    return columnName;
  }
  
  public DSSelectorLocation setColumnName(String columnName)
  {
    this.columnName = columnName;
    return this;
  }
  
  public final String getMetaObjectName()
  {
    return this.metaObjectName;
  }
  
  public final DSSelectorLocation setMetaObjectName(String name)
  {
    this.metaObjectName = name;   
    return this;
  }
  
  /**
   * Narrows the return type by casting the result of SelectorLocation.clone; the cast succeeds
   * only if that call returns a DSSelectorLocation.
   */
  public DSSelectorLocation clone()
  {
	return (DSSelectorLocation) super.clone();
  }
}
