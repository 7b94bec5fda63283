/*
 * Lexer for KeywordSearchParser: the parametric part of a keyword query, e.g.
 *   [height > 3 ft]   [width = 2 ft 6 in]   [length = 2 ft to 5 ft]
 * The token types come from imports/KeywordSearch.tokens and must match the constants and
 * tokenNames of KeywordSearchParser (KEYWORD=4 ... WS=10, then the unit literals 11..17 in the
 * order 'in' 'inches' 'ft' 'feet' '\'' '"' '\'\'').
 * SearchQuery lower-cases the query before lexing it.
 */
lexer grammar KeywordSearchLexer;

options {
	tokenVocab = KeywordSearch;
}

@header {
package com.evrinex.search.engine;
}

// Units come before KEYWORD and RANGE before KEYWORD, so that a word that is exactly a unit or
// "to" gets that type; a longer word ("inch", "top") is still a KEYWORD.
UNIT_IN : 'in' ;
UNIT_INCHES : 'inches' ;
UNIT_FT : 'ft' ;
UNIT_FEET : 'feet' ;
UNIT_FOOT_MARK : '\'' ;
UNIT_INCH_MARK : '"' ;
UNIT_INCH_MARK2 : '\'\'' ;

LD : '[' ;

RD : ']' ;

OPERATOR : '>=' | '<=' | '>' | '<' | '=' ;

// Separates the two bounds of a range: "2 ft to 5 ft", "2 ft - 5 ft" or "2..5".
RANGE : 'to' | '-' | '..' ;

// The fraction is taken only when a digit follows the dot, so "2..5" is 2 RANGE 5.
NUMERIC : DIGIT+ (('.' DIGIT) => '.' DIGIT+)? | '.' DIGIT+ ;

// An attribute name.
KEYWORD : LETTER (LETTER | DIGIT)* ;

WS : (' ' | '\t' | '\r' | '\n')+ { $channel = HIDDEN; } ;

fragment DIGIT : '0'..'9' ;

fragment LETTER : 'a'..'z' | 'A'..'Z' | '_' ;
