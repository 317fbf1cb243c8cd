/*
 * OQL, as read by queryparser.nql.OQLGrammarListenerImpl. The listener builds the query tree on a
 * stack in its exit methods, so the rules below decide what each exit pops: counted tokens
 * (COMMA, OR, AND, ...) and optional parts are direct children of the rule that reads them.
 */
parser grammar OQLGrammarParser;

options { tokenVocab = OQLGrammarLexer; }

oqlQuery
    : unionQuery SEMICOLON? EOF
    ;

unionQuery
    : selectQuery (unionOperator selectQuery)* orderByClause? limitClause? offsetClause?
    ;

unionOperator
    : UNION ALL?
    ;

selectQuery
    : s1=selectClause tableExpression
    | tableExpression s2=selectClause
    ;

tableExpression
    : fromClause (WHERE expr)? (GROUP BY arithmeticExpr (COMMA arithmeticExpr)* (HAVING expr)?)?
    ;

selectClause
    : SELECT DISTINCT? (ASTERISK | selectColumn (COMMA selectColumn)*)
    ;

selectColumn
    : arithmeticExpr (AS? aliasSpec)?
    ;

aliasSpec
    : IDENTIFIER (DOT IDENTIFIER)?
    ;

fromClause
    : FROM fromElement (COMMA fromElement | join)*
    ;

fromElement
    : (pathIdentifier | subQuery) (AS? aliasSpec)?
    ;

join
    : joinType fromElement (ON expr)?
    ;

joinType
    : INNER? JOIN
    | LEFT OUTER? JOIN
    | RIGHT OUTER? JOIN
    | FULL OUTER? JOIN
    ;

subQuery
    : LPAREN unionQuery RPAREN
    ;

orderByClause
    : ORDER BY orderByElement (COMMA orderByElement)*
    ;

orderByElement
    : pathIdentifier (ASC | DESC)?
    ;

limitClause
    : LIMIT NATURAL
    ;

offsetClause
    : OFFSET NATURAL
    ;

expr
    : andExpr (OR andExpr)*
    ;

andExpr
    : notExpr (AND notExpr)*
    ;

notExpr
    : NOT? predicateExpr
    ;

predicateExpr
    : existsExpr
    | likeClause
    | inClause
    | isNullClause
    | comparisonExpr
    ;

existsExpr
    : EXISTS subQuery
    ;

likeClause
    : arithmeticExpr NOT? LIKE literalOrVariableExpr (PLUS literalOrVariableExpr)*
    ;

inClause
    : arithmeticExpr NOT? IN (subQuery | LPAREN literalOrVariableExpr (COMMA literalOrVariableExpr)* RPAREN | variableExpr)
    ;

isNullClause
    : arithmeticExpr IS NOT? NULL
    ;

comparisonExpr
    : arithmeticExpr (comparisonOperator arithmeticExpr)?
    ;

comparisonOperator
    : EQUAL
    | NOT_EQUAL
    | LESS
    | GREATER
    | LESS_OR_EQUAL
    | GREATER_OR_EQUAL
    ;

arithmeticExpr
    : multiplyExpr (additiveOperator multiplyExpr)*
    ;

additiveOperator
    : PLUS
    | MINUS
    | BITAND
    | BITOR
    ;

multiplyExpr
    : powerExpr (multiplyOperator powerExpr)*
    ;

multiplyOperator
    : ASTERISK
    | DIV
    | MOD
    ;

powerExpr
    : unaryExpr (EXP unaryExpr)*
    ;

unaryExpr
    : (MINUS | PLUS)? primaryExpr
    ;

primaryExpr
    : literalOrVariableExpr
    | aggregateColumn
    | functionCall
    | caseExpr
    | subQuery
    | LPAREN expr RPAREN
    | pathIdentifier
    ;

literalOrVariableExpr
    : literalExpr
    | booleanExpr
    | variableExpr
    ;

literalExpr
    : NATURAL
    | REAL
    | NULL
    | STRING_LITERAL
    ;

variableExpr
    : VARIABLE
    ;

booleanExpr
    : TRUE
    | FALSE
    ;

aggregateColumn
    : COUNT LPAREN ASTERISK RPAREN
    | aggregateFunction LPAREN DISTINCT? arithmeticExpr RPAREN
    ;

aggregateFunction
    : SUM
    | COUNT
    | AVG
    | MIN
    | MAX
    ;

functionCall
    : castExpr
    | datePartExpr
    | dateDiffExpr
    | genericFunctionCall
    ;

castExpr
    : CAST LPAREN expr AS dataType RPAREN
    ;

dataType
    : BOOLEAN
    | DATETIME
    | DECIMAL (LPAREN NATURAL (COMMA NATURAL)? RPAREN)?
    | FLOAT
    | INTEGER
    | LONG
    | STRING (LPAREN NATURAL RPAREN)?
    ;

datePartExpr
    : DATEPART LPAREN datePartType COMMA expr (COMMA STRING_LITERAL)? RPAREN
    ;

dateDiffExpr
    : DATEDIFF LPAREN datePartType COMMA expr COMMA expr (COMMA STRING_LITERAL)? RPAREN
    ;

datePartType
    : YEAR
    | QUARTER
    | MONTH
    | DAYOFYEAR
    | DAY
    | WEEK
    | WEEKDAY
    | HOUR
    | MINUTE
    | SECOND
    | MILLISECOND
    ;

genericFunctionCall
    : IDENTIFIER LPAREN expr (COMMA expr)* RPAREN
    ;

caseExpr
    : CASE switchExpr=expr? (WHEN expr THEN expr)+ (ELSE expr)? END
    ;

/* After a separator a keyword is a name as well, as in Sales.Order. */
pathIdentifier
    : AT_SIGN? (IDENTIFIER | QUOTED_IDENTIFIER) ((DOT | SLASH) (AT_SIGN? namePart | ASTERISK))*
    ;

namePart
    : IDENTIFIER
    | QUOTED_IDENTIFIER
    | keyword
    ;

keyword
    : SELECT | DISTINCT | FROM | JOIN | WHERE | GROUP | BY | HAVING | UNION | ALL | AS | ON | NOT | INNER | OUTER
    | LEFT | RIGHT | FULL | ORDER | ASC | DESC | LIMIT | OFFSET | LIKE | IN | IS | EXISTS | CASE | WHEN | THEN
    | ELSE | END | AND | OR | NULL | TRUE | FALSE | SUM | COUNT | AVG | MIN | MAX | CAST | DATEPART | DATEDIFF
    | BOOLEAN | DATETIME | DECIMAL | FLOAT | INTEGER | LONG | STRING | YEAR | QUARTER | MONTH | DAYOFYEAR | DAY
    | WEEK | WEEKDAY | HOUR | MINUTE | SECOND | MILLISECOND
    ;
