package co.valmera.app.ui.base

/**
 * A screen that a plain [BasePresenter] drives: what every [BaseActivity] shows.
 */
interface BaseView : MvpView
