/*
 * Tokens of OQL, for the OQLGrammarParser grammar beside this file. Keywords match in any case.
 * Function names other than the built-in forms (CAST, DATEPART, DATEDIFF and the aggregates) are
 * plain identifiers, so COALESCE, LENGTH, ROUND, ... go through the generic function call.
 */
lexer grammar OQLGrammarLexer;

options { caseInsensitive = true; }

SELECT : 'SELECT';
DISTINCT : 'DISTINCT';
FROM : 'FROM';
JOIN : 'JOIN';
WHERE : 'WHERE';
GROUP : 'GROUP';
BY : 'BY';
HAVING : 'HAVING';
UNION : 'UNION';
ALL : 'ALL';
AS : 'AS';
ON : 'ON';
NOT : 'NOT';
INNER : 'INNER';
OUTER : 'OUTER';
LEFT : 'LEFT';
RIGHT : 'RIGHT';
FULL : 'FULL';
ORDER : 'ORDER';
ASC : 'ASC';
DESC : 'DESC';
LIMIT : 'LIMIT';
OFFSET : 'OFFSET';
LIKE : 'LIKE';
IN : 'IN';
IS : 'IS';
EXISTS : 'EXISTS';
CASE : 'CASE';
WHEN : 'WHEN';
THEN : 'THEN';
ELSE : 'ELSE';
END : 'END';
AND : 'AND';
OR : 'OR';
NULL : 'NULL';
TRUE : 'TRUE';
FALSE : 'FALSE';
SUM : 'SUM';
COUNT : 'COUNT';
AVG : 'AVG';
MIN : 'MIN';
MAX : 'MAX';
CAST : 'CAST';
DATEPART : 'DATEPART';
DATEDIFF : 'DATEDIFF';

BOOLEAN : 'BOOLEAN';
DATETIME : 'DATETIME';
DECIMAL : 'DECIMAL';
FLOAT : 'FLOAT';
INTEGER : 'INTEGER';
LONG : 'LONG';
STRING : 'STRING';

YEAR : 'YEAR';
QUARTER : 'QUARTER';
MONTH : 'MONTH';
DAYOFYEAR : 'DAYOFYEAR';
DAY : 'DAY';
WEEK : 'WEEK';
WEEKDAY : 'WEEKDAY';
HOUR : 'HOUR';
MINUTE : 'MINUTE';
SECOND : 'SECOND';
MILLISECOND : 'MILLISECOND';

EQUAL : '=';
NOT_EQUAL : '!=';
LESS_OR_EQUAL : '<=';
GREATER_OR_EQUAL : '>=';
LESS : '<';
GREATER : '>';
ASTERISK : '*';
LPAREN : '(';
RPAREN : ')';
PLUS : '+';
MINUS : '-';
DIV : ':';
MOD : '%';
EXP : '^';
BITAND : '&';
BITOR : '|';
DOT : '.';
COMMA : ',';
SLASH : '/';
SEMICOLON : ';';
AT_SIGN : '@';

REAL : DIGIT+ '.' DIGIT+;
NATURAL : DIGIT+;
IDENTIFIER : ID_START ID_PART*;
VARIABLE : '$' ID_START ID_PART*;
QUOTED_IDENTIFIER : '"' ID_START ID_PART* '"';
STRING_LITERAL : '\'' ( ~'\'' | '\'\'' )* '\'';

WHITESPACE : [ \t\r\n\f]+ -> skip;

fragment DIGIT : [0-9];
fragment ID_START : [a-z_];
fragment ID_PART : [a-z_0-9];
