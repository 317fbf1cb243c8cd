/*
 * XPath queries of the runtime ("//Module.Entity[Name = 'x']/Member"), as read by
 * queryparser.xpath.MxPathListenerImpl. The listener builds the query on a stack in its exit
 * methods, so operators and optional parts are direct children of the rule that reads them.
 * Keywords (and, or, div, mod, id, true, false, empty, NULL) are case sensitive, as in XPath.
 */
grammar MxPath;

mxPathQuery
    : (aggregateFunction LPAREN DOUBLE_SLASH path RPAREN | DOUBLE_SLASH path) EOF
    ;

mxPathConstraint
    : predicate+ EOF
    ;

aggregateFunction
    : NAME
    ;

path
    : identifier (DOT identifier)* predicate* (SLASH path)?
    ;

identifier
    : NAME
    | ID
    ;

predicate
    : LBRACKET expr RBRACKET
    ;

expr
    : orExpr
    ;

orExpr
    : andExpr (OR andExpr)*
    ;

andExpr
    : equalityExpr (AND equalityExpr)*
    ;

equalityExpr
    : relationalExpr (op=(EQ | NEQ) relationalExpr)?
    ;

relationalExpr
    : additiveExpr (op=(LT | GT | LE | GE) additiveExpr)?
    ;

additiveExpr
    : multiplicativeExpr (additiveExprOp multiplicativeExpr)*
    ;

additiveExprOp
    : PLUS
    | MINUS
    ;

multiplicativeExpr
    : unaryExpr (multiplicativeExprOp unaryExpr)*
    ;

multiplicativeExprOp
    : STAR
    | DIV
    | MOD
    ;

unaryExpr
    : MINUS? primaryExpr
    ;

primaryExpr
    : literal
    | variableReference
    | functionCall
    | LPAREN expr RPAREN
    | idExpr
    | constantExpr
    | xasTokenExpr
    | doubleQuotedStringExpr
    | ifExpr
    | path
    ;

literal
    : BOOLEAN   # literalBoolean
    | EMPTY     # literalEmpty
    | NULL      # literalNull
    | INTEGER   # literalInteger
    | FLOAT     # literalFloat
    | STRING    # literalString
    ;

variableReference
    : VARIABLE
    ;

functionCall
    : functionCallNameHook LPAREN (expr (COMMA expr)*)? RPAREN
    ;

/* Function names may contain hyphens, as in starts-with or year-from-datetime. */
functionCallNameHook
    : functionNamePart (MINUS functionNamePart)*
    ;

functionNamePart
    : NAME
    | BOOLEAN
    | ID
    ;

idExpr
    : ID
    ;

constantExpr
    : AT NAME (DOT NAME)*
    ;

xasTokenExpr
    : XAS_TOKEN
    ;

doubleQuotedStringExpr
    : DQ_STRING
    ;

ifExpr
    : IF expr THEN expr ELSE expr
    ;

AND : 'and';
OR : 'or';
DIV : 'div';
MOD : 'mod';
ID : 'id';
BOOLEAN : 'true' | 'false';
EMPTY : 'empty';
NULL : 'NULL';
IF : 'if';
THEN : 'then';
ELSE : 'else';

EQ : '=';
NEQ : '!=';
LE : '<=';
GE : '>=';
LT : '<';
GT : '>';
PLUS : '+';
MINUS : '-';
STAR : '*';
LPAREN : '(';
RPAREN : ')';
XAS_TOKEN : '[%' ~[%\]]* '%]';
LBRACKET : '[';
RBRACKET : ']';
COMMA : ',';
DOUBLE_SLASH : '//';
SLASH : '/';
DOT : '.';
AT : '@';

FLOAT : [0-9]+ '.' [0-9]+;
INTEGER : [0-9]+;
NAME : [a-zA-Z_] [a-zA-Z_0-9]*;
VARIABLE : '$' [a-zA-Z_] [a-zA-Z_0-9]*;
STRING : '\'' ( ~'\'' | '\'\'' )* '\'';
DQ_STRING : '"' ( ~'"' | '""' )* '"';

WHITESPACE : [ \t\r\n\f]+ -> skip;
