package com.dravivo.core.objectmanagement.member

/** Binary member whose content is stored in the database itself (as a column value). */
abstract class DravivoBinaryDatabase extends DravivoBinary
