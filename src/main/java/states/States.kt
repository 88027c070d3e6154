/*
 * Compares a state code with an expected one by plain equality.
 */
package states

object States {
    fun matches(state: Int, expected: Int) = state == expected
}
