package vn.lordarel.cashiers.ui.handler

/**
 * Marks a row a user taps to choose its value.
 */
interface ChoosePos365ServedV2
