/*
 * Turns a token stream of parametric search terms into a list of maps, one map per term. query
 * keeps calling parametric while the next token is LD. Each parametric call reads LD, a KEYWORD
 * name, an OPERATOR and a value, closed by RD, and its map is appended to parametricTerms.
 * parametric_value looks up to five tokens ahead to choose between a single value and a range of
 * two singles joined by RANGE; single then chooses between a number with an optional unit and a
 * number-unit-number form. Every rule catches RecognitionException, reports it and recovers, so
 * each rule still returns a result, possibly partial. pushFollow before each subrule call and
 * state._fsp-- after it keep the follow-set stack balanced for that recovery.
 */
package com.evrinex.search.engine;

import java.util.ArrayList;
import java.util.HashMap;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.EarlyExitException;
import org.antlr.runtime.MismatchedSetException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.Parser;
import org.antlr.runtime.ParserRuleReturnScope;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;

/**
 * The parser is stateful: parametricTerms grows with each query call and is never cleared here, so
 * a fresh instance per query string keeps results separate.
 */
public class KeywordSearchParser extends Parser {

    public ArrayList keywordTerms = new ArrayList();
    /**
     * Each map has the keys name (String), operator (String) and value (a nested map built by
     * single or range), stored in the order the terms appear in the input.
     */
    public ArrayList<HashMap<String, Object>> parametricTerms = new ArrayList<HashMap<String, Object>>();

    public String[] getTokenNames() { return tokenNames; }
    public String getGrammarFileName() { return "C:\\dev\\CONTENT_SEARCH\\Main\\src\\java\\com\\autodesk\\search\\engine\\KeywordSearch.g"; }

        public KeywordSearchParser(TokenStream input) {
            super(input);
        }
        

    /**
     * Indexed by token type. Entries 11 to 17 are the seven unit literals, which is why unit and
     * the lookahead code test the numeric range 11..17 instead of named constants.
     */
    public static final String[] tokenNames = new String[] {
            "<invalid>", "<EOR>", "<DOWN>", "<UP>", "KEYWORD", "LD", "RD", "OPERATOR",
            "RANGE", "NUMERIC", "WS", "'in'", "'inches'", "'ft'", "'feet'", "'\\''", "'\"'", "'\\'\\''"
    };
    /**
     * These values match positions in tokenNames; the unit literal types 11..17 have no named
     * constant here.
     */
    public static final int EOF=-1;
    public static final int KEYWORD=4;
    public static final int RD=6;
    public static final int OPERATOR=7;
    public static final int LD=5;
    public static final int NUMERIC=9;
    public static final int RANGE=8;
    public static final int WS=10;


    // $ANTLR start "query"
    // query : ( parametric )+ ;
    public final void query() throws RecognitionException {
        KeywordSearchParser.parametric_return parametric1 = null;
          
        try {
            {
                // Counts the terms parsed so far, to enforce the one-or-more repetition of the
                // rule.
                int cnt1=0;
                loop1:
                do {
                    // alt1 stays 2 (stop) unless the next token is LD, the only token that can
                    // start another term.
                    int alt1=2;
                    int LA1_0 = input.LA(1);

                    if ( (LA1_0==LD) ) {
                        alt1=1;
                    }


                    switch (alt1) {
                        case 1 :
                        {
                            pushFollow(FOLLOW_parametric_in_query32);
                            parametric1=parametric();

                            // Pops the follow set pushed just before the call, restoring the stack
                            // whether or not parametric recovered from an error.
                            state._fsp--;

                            // parametric catches its own errors and returns its result anyway, so
                            // a term that failed midway still adds a map here, which may be empty.
                            parametricTerms.add(parametric1.paramsVal);

                        }
                        break;

                        default :
                            // Leaves the loop once at least one term is read. With zero terms, for
                            // example input not starting with LD, EarlyExitException is thrown and
                            // caught below, and parametricTerms stays unchanged.
                            if ( cnt1 >= 1 ) break loop1;
                            EarlyExitException eee =
                                    new EarlyExitException(1, input);
                            throw eee;
                    }
                    cnt1++;
                } while (true);


            }
        }
        catch (RecognitionException re) {
            // Reports the error, then resynchronises by consuming tokens; query returns normally
            // instead of propagating the exception.
            reportError(re);
            recover(input,re);
        }
        return ;
    }
    // $ANTLR end "query"


    // $ANTLR start "keyword"
    // keyword returns [String keywordVal] : KEYWORD ;
    public final String keyword() throws RecognitionException {
        String keywordVal = null;


        Token KEYWORD2=null;

        try {
            {
                // The token is captured before match consumes it, so its text can still be read
                // afterwards.
                KEYWORD2=input.LT(1);
                match(input,KEYWORD,FOLLOW_KEYWORD_in_keyword48);
                // If match throws, this line is skipped and the method returns null after
                // recovery.
                keywordVal = KEYWORD2.getText();

            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return keywordVal;
    }
    // $ANTLR end "keyword"

    public static class parametric_return extends ParserRuleReturnScope {
        public HashMap<String, Object> paramsVal = new HashMap<String, Object>();
    };

    // $ANTLR start "parametric"
    // parametric returns [HashMap<String, Object> paramsVal = new HashMap<String, Object>()] : LD keyword comparison parametric_value RD ;
    public final KeywordSearchParser.parametric_return parametric() throws RecognitionException {
        // start records the first token of the term, so the tokens it covers can be recovered
        // later.
        KeywordSearchParser.parametric_return retval = new KeywordSearchParser.parametric_return();
        retval.start = input.LT(1);

          
        String keyword3 = null;

        String comparison4 = null;

        KeywordSearchParser.parametric_value_return parametric_value5 = null;

          
        try {
            {
                // The steps run in a fixed order: delimiter, name, operator, value, closing
                // delimiter. Each subrule call is wrapped by pushFollow and state._fsp-- so
                // recovery knows what may follow.
                match(input,LD,FOLLOW_LD_in_parametric64);
                pushFollow(FOLLOW_keyword_in_parametric66);
                keyword3=keyword();

                state._fsp--;

                pushFollow(FOLLOW_comparison_in_parametric68);
                comparison4=comparison();

                state._fsp--;

                pushFollow(FOLLOW_parametric_value_in_parametric70);
                parametric_value5=parametric_value();

                state._fsp--;

                match(input,RD,FOLLOW_RD_in_parametric73);
                // The map is filled only after RD matches, so an error at any earlier step leaves
                // all three keys unset. Example: LD, KEYWORD width, OPERATOR >=, NUMERIC 5, 'in',
                // RD gives name=width, operator=>=, value={type=single, value=5, unit=in}.
                retval.paramsVal.put("name", keyword3);
                retval.paramsVal.put("value", parametric_value5.value);
                retval.paramsVal.put("operator", comparison4);

            }

            // LT(-1) is the last token consumed, here the closing RD.
            retval.stop = input.LT(-1);

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return retval;
    }
    // $ANTLR end "parametric"

    public static class unit_return extends ParserRuleReturnScope {
        public String unit;
    };

    // $ANTLR start "unit"
    // unit returns [String unit] : ( 'in' | 'inches' | 'ft' | 'feet' | '\\'' | '\"' | '\\'\\'' );
    public final KeywordSearchParser.unit_return unit() throws RecognitionException {
        KeywordSearchParser.unit_return retval = new KeywordSearchParser.unit_return();
        retval.start = input.LT(1);

        try {
            {
                // Types 11..17 are exactly the unit literals, so one token in that range is the
                // whole unit and is consumed directly.
                if ( (input.LA(1)>=11 && input.LA(1)<=17) ) {
                    input.consume();
                    // Clears the recovery flag after a successful match, so later errors are
                    // reported again.
                    state.errorRecovery=false;
                }
                else {
                    MismatchedSetException mse =
                            new MismatchedSetException(null,input);
                    // On any non-unit token, the error ends up in the catch below, and retval.unit
                    // stays null.
                    recoverFromMismatchedSet(input,mse,FOLLOW_set_in_unit88);    throw mse;
                }

                // The text from start through the last consumed token, which here is the single
                // unit token, for example "ft".
                retval.unit = input.toString(retval.start,input.LT(-1));

            }

            retval.stop = input.LT(-1);

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return retval;
    }
    // $ANTLR end "unit"


    // $ANTLR start "comparison"
    // comparison returns [String operator = \"\" ] : OPERATOR ;
    public final String comparison() throws RecognitionException {
        // Starts as "", so after a recovered mismatch the caller gets an empty string, whereas
        // keyword gives null.
        String  operator = "" ;


        Token OPERATOR6=null;

        try {
            {
                OPERATOR6=input.LT(1);
                match(input,OPERATOR,FOLLOW_OPERATOR_in_comparison130);
                operator = OPERATOR6.getText();

            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return operator;
    }
    // $ANTLR end "comparison"

    public static class parametric_value_return extends ParserRuleReturnScope {
        /**
         * Stays null unless one of the two branches below completes.
         */
        public HashMap<String, Object> value;
    };

    // $ANTLR start "parametric_value"
    // parametric_value returns [HashMap<String, Object> value] : ( ( single ) | ( range ) );
    public final KeywordSearchParser.parametric_value_return parametric_value() throws RecognitionException {
        KeywordSearchParser.parametric_value_return retval = new KeywordSearchParser.parametric_value_return();
        retval.start = input.LT(1);

          
        KeywordSearchParser.single_return single7 = null;

        KeywordSearchParser.range_return range8 = null;
          
        // The single form can itself be NUMERIC unit NUMERIC unit, so the first RANGE or RD within
        // the next five tokens decides. RANGE selects range and RD selects single.
        try {
            // look ahead past the value and its units to tell a single value from a range
            int alt2=2;
          
            // Anything other than NUMERIC here means no value can start, and NoViableAltException
            // is thrown.
            int LA2_0 = input.LA(1);

             if ( (LA2_0==NUMERIC) ) {
                 int LA2_1 = input.LA(2);

                 // A unit follows the first number, so the decision moves to the third token.
                 if ( ((LA2_1>=11 && LA2_1<=17)) ) {
                     int LA2_2 = input.LA(3);

                     // A second number after a unit is the compound form, which needs one more
                     // token of lookahead.
                     if ( (LA2_2==NUMERIC) ) {
                         int LA2_3 = input.LA(4);

                         // Example: NUMERIC 5, 'ft', NUMERIC 6, 'in', then LA(5) decides: RANGE
                         // gives a range, RD a single.
                         if ( ((LA2_3>=11 && LA2_3<=17)) ) {
                             int LA2_4 = input.LA(5);

                             // The deepest point of the decision: after two numbers and two units,
                             // only RANGE or RD is accepted.
                             if ( (LA2_4==RANGE) ) {
                                 alt2=2;
                             }
                             else if ( (LA2_4==RD) ) {
                                 alt2=1;
                             }
                             else {
                                 // Each NoViableAltException below is caught by this method's own
                                 // handler, which leaves value null.
                                 NoViableAltException nvae =
                                         new NoViableAltException("33:1: parametric_value returns [HashMap<String, Object> value] : ( ( single ) | ( range ) );", 2, 6, input);

                                 throw nvae;
                             }
                         }
                         else if ( (LA2_3==RANGE) ) {
                             // NUMERIC unit NUMERIC followed directly by RANGE: a compound lower
                             // bound with no second unit.
                             alt2=2;
                         }
                         else if ( (LA2_3==RD) ) {
                             alt2=1;
                         }
                         else {
                             NoViableAltException nvae =
                                     new NoViableAltException("33:1: parametric_value returns [HashMap<String, Object> value] : ( ( single ) | ( range ) );", 2, 5, input);

                             throw nvae;
                         }
                     }
                     else if ( (LA2_2==RANGE) ) {
                         alt2=2;
                     }
                     else if ( (LA2_2==RD) ) {
                         alt2=1;
                     }
                     else {
                         NoViableAltException nvae =
                                 new NoViableAltException("33:1: parametric_value returns [HashMap<String, Object> value] : ( ( single ) | ( range ) );", 2, 2, input);

                         throw nvae;
                     }
                 }
                 else if ( (LA2_1==RANGE) ) {
                     alt2=2;
                 }
                 else if ( (LA2_1==RD) ) {
                     alt2=1;
                 }
                 else {
                     NoViableAltException nvae =
                             new NoViableAltException("33:1: parametric_value returns [HashMap<String, Object> value] : ( ( single ) | ( range ) );", 2, 1, input);

                     throw nvae;
                 }
             }
             else {
                 NoViableAltException nvae =
                         new NoViableAltException("33:1: parametric_value returns [HashMap<String, Object> value] : ( ( single ) | ( range ) );", 2, 0, input);

                 throw nvae;
             }
            // The chosen branch re-parses from the first token; the lookahead above only peeked.
            switch (alt2) {
                case 1 :
                {
                    {
                        pushFollow(FOLLOW_single_in_parametric_value145);
                        single7=single();

                        state._fsp--;


                        // The value map is the single's own map, unchanged.
                        retval.value = single7.singleVal;

                    }


                }
                break;
                case 2 :
                {
                    {
                        pushFollow(FOLLOW_range_in_parametric_value153);
                        range8=range();

                        state._fsp--;


                        // The value map is the range map, with its lb and ub keys.
                        retval.value = range8.rangeVal;

                    }


                }
                break;

            }
            retval.stop = input.LT(-1);

        }

        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return retval;
    }
    // $ANTLR end "parametric_value"

    public static class range_return extends ParserRuleReturnScope {
        public HashMap<String, Object> rangeVal = new HashMap<String, Object>();
    };

    // $ANTLR start "range"
    // range returns [HashMap<String, Object> rangeVal = new HashMap<String, Object>()] : lb= single RANGE ub= single ;
    public final KeywordSearchParser.range_return range() throws RecognitionException {
        KeywordSearchParser.range_return retval = new KeywordSearchParser.range_return();
        retval.start = input.LT(1);

          
        KeywordSearchParser.single_return lb = null;

        KeywordSearchParser.single_return ub = null;
          
        // Each bound is parsed by single, which stops before RANGE or RD, so the bounds split
        // correctly at RANGE.
        try {
            {
                pushFollow(FOLLOW_single_in_range170);
                lb=single();

                state._fsp--;

                match(input,RANGE,FOLLOW_RANGE_in_range172);
                pushFollow(FOLLOW_single_in_range176);
                ub=single();

                state._fsp--;

                // Example: NUMERIC 2, RANGE, NUMERIC 4, 'ft' gives {type=range, lb={type=single,
                // value=2, unit=""}, ub={type=single, value=4, unit=ft}}.
                retval.rangeVal.put("type", "range");
                retval.rangeVal.put("lb", lb.singleVal);
                retval.rangeVal.put("ub", ub.singleVal);

            }

            // stop is the last token of the upper bound.
            retval.stop = input.LT(-1);

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return retval;
    }
    // $ANTLR end "range"

    public static class single_return extends ParserRuleReturnScope {
        public HashMap<String, Object> singleVal = new HashMap<String, Object>();
    };

    // $ANTLR start "single"
    // single returns [HashMap<String, Object> singleVal = new HashMap<String, Object>()] : ( NUMERIC (su= unit )? | val1= NUMERIC u1= unit val2= NUMERIC (u2= unit )? );
    public final KeywordSearchParser.single_return single() throws RecognitionException {
        KeywordSearchParser.single_return retval = new KeywordSearchParser.single_return();
        retval.start = input.LT(1);
            
        Token val1 = null;
        Token val2 = null;
        Token NUMERIC9 = null;
        KeywordSearchParser.unit_return su = null;

        KeywordSearchParser.unit_return u1 = null;

        KeywordSearchParser.unit_return u2 = null;
          
        try {
            // alt5=1 is a number with an optional unit; alt5=2 is number, unit, number with an
            // optional second unit.
            int alt5=2;
            int LA5_0 = input.LA(1);
            if ( (LA5_0==NUMERIC) ) {
                int LA5_1 = input.LA(2);
                // After a unit, a third-token NUMERIC means the compound form; RD or RANGE means
                // the unit ends a plain value.
                if ( ((LA5_1>=11 && LA5_1<=17)) ) {
                    int LA5_2 = input.LA(3);
                    if ( (LA5_2==NUMERIC) ) {
                        alt5=2;
                    }
                    else if ( (LA5_2==RD || LA5_2==RANGE) ) {
                        alt5=1;
                    }
                    else {
                        NoViableAltException nvae =
                                new NoViableAltException("41:1: single returns [HashMap<String, Object> singleVal = new HashMap<String, Object>()] : ( NUMERIC (su= unit )? | val1= NUMERIC u1= unit val2= NUMERIC (u2= unit )? );", 5, 2, input);
                        throw nvae;
                    }
                }
                else if ( (LA5_1==RD || LA5_1==RANGE) ) {
                    alt5=1;
                }
                else {
                    NoViableAltException nvae =
                            new NoViableAltException("41:1: single returns [HashMap<String, Object> singleVal = new HashMap<String, Object>()] : ( NUMERIC (su= unit )? | val1= NUMERIC u1= unit val2= NUMERIC (u2= unit )? );", 5, 1, input);
                    throw nvae;
                }
            }
            else {
                NoViableAltException nvae =
                        new NoViableAltException("41:1: single returns [HashMap<String, Object> singleVal = new HashMap<String, Object>()] : ( NUMERIC (su= unit )? | val1= NUMERIC u1= unit val2= NUMERIC (u2= unit )? );", 5, 0, input);
                throw nvae;
            }

            switch (alt5) {
                case 1 :
                {
                    NUMERIC9=input.LT(1);
                    match(input,NUMERIC,FOLLOW_NUMERIC_in_single190);
                    // The unit is optional; any token outside 11..17 leaves su null.
                    int alt3=2;
                    int LA3_0 = input.LA(1);

                    if ( ((LA3_0>=11 && LA3_0<=17)) ) {
                        alt3=1;
                    }
                    switch (alt3) {
                        case 1 :
                        {
                            pushFollow(FOLLOW_unit_in_single194);
                            su=unit();

                            state._fsp--;


                        }
                        break;

                    }

                    // type tells later code which key set to expect: value and unit here,
                    // value1/unit1/value2/unit2 in the other branch.
                    retval.singleVal.put("type", "single");
                    retval.singleVal.put("value", NUMERIC9.getText());
                    // A missing unit is stored as "", not null. Example: NUMERIC 12 then RD gives
                    // {type=single, value=12, unit=""}.
                    retval.singleVal.put("unit", (su==null?"":su.unit));

                }
                break;
                case 2 :
                {
                    // In this branch a unit between the two numbers is required; the lookahead has
                    // already shown that one is present.
                    val1=input.LT(1);
                    match(input,NUMERIC,FOLLOW_NUMERIC_in_single207);
                    pushFollow(FOLLOW_unit_in_single211);
                    u1=unit();

                    state._fsp--;

                    val2=input.LT(1);
                    match(input,NUMERIC,FOLLOW_NUMERIC_in_single215);
                    // The second unit is optional, decided by the same 11..17 test.
                    int alt4=2;
                    int LA4_0 = input.LA(1);

                    if ( ((LA4_0>=11 && LA4_0<=17)) ) {
                        alt4=1;
                    }
                    switch (alt4) {
                        case 1 :
                        {
                            pushFollow(FOLLOW_unit_in_single219);
                            u2=unit();

                            state._fsp--;


                        }
                        break;

                    }

                    // Example: NUMERIC 5, 'ft', NUMERIC 6, 'in' gives {type=single_archaic,
                    // value1=5, unit1=ft, value2=6, unit2=in}.
                    retval.singleVal.put("type", "single_archaic");
                    retval.singleVal.put("value1", val1.getText());
                    retval.singleVal.put("unit1", (u1==null?"":u1.unit));
                    retval.singleVal.put("value2", val2.getText());
                    // The second unit is stored as "" when absent, for example 5 'ft' 6 followed
                    // by RD.
                    retval.singleVal.put("unit2", (u2==null?"":u2.unit));

                }
                break;

            }
            // stop is the last token consumed, either the final number or the final unit.
            retval.stop = input.LT(-1);

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return retval;
    }
    // $ANTLR end "single"


    public static final BitSet FOLLOW_parametric_in_query32 = new BitSet(new long[]{0x0000000000000022L});
    /**
     * Each FOLLOW set is passed to match or pushFollow at one point in a rule, so that error
     * recovery knows which token types may come next there.
     */
    public static final BitSet FOLLOW_KEYWORD_in_keyword48 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_LD_in_parametric64 = new BitSet(new long[]{0x0000000000000010L});
    public static final BitSet FOLLOW_keyword_in_parametric66 = new BitSet(new long[]{0x0000000000000080L});
    public static final BitSet FOLLOW_comparison_in_parametric68 = new BitSet(new long[]{0x0000000000000200L});
    public static final BitSet FOLLOW_parametric_value_in_parametric70 = new BitSet(new long[]{0x0000000000000040L});
    public static final BitSet FOLLOW_RD_in_parametric73 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_set_in_unit88 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_OPERATOR_in_comparison130 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_single_in_parametric_value145 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_range_in_parametric_value153 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_single_in_range170 = new BitSet(new long[]{0x0000000000000100L});
    public static final BitSet FOLLOW_RANGE_in_range172 = new BitSet(new long[]{0x0000000000000200L});
    public static final BitSet FOLLOW_single_in_range176 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_NUMERIC_in_single190 = new BitSet(new long[]{0x000000000003F802L});
    public static final BitSet FOLLOW_unit_in_single194 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_NUMERIC_in_single207 = new BitSet(new long[]{0x000000000003F800L});
    public static final BitSet FOLLOW_unit_in_single211 = new BitSet(new long[]{0x0000000000000200L});
    public static final BitSet FOLLOW_NUMERIC_in_single215 = new BitSet(new long[]{0x000000000003F802L});
    public static final BitSet FOLLOW_unit_in_single219 = new BitSet(new long[]{0x0000000000000002L});

}
