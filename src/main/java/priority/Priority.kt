/*
 * Three priority levels; their declaration order sets their ordinals and how they compare.
 */
package priority

enum class Priority { DEFAULT, VERY_LOW, HIGHEST }
